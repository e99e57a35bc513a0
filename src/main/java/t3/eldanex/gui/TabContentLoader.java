/*
 * Static helper that fills the first editable StyledText inside a freshly opened tab's control. It
 * writes the find query formatted as MongoDB Shell code, then brings that tab to the front.
 * Content that is not a live Control is ignored. The tab is shown only for DocumentTab content
 * that the root folder can find.
 */
package t3.eldanex.gui;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.codegen.ShellFormatter;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabFolder;

/**
 * Puts a collection tab's find query, as MongoDB Shell code, into the editor of a tab that was
 * just opened for it (IntelliShell), and shows that tab.
 */
final class TabContentLoader {

    private TabContentLoader() {
    }

    static void load(TabFolder root, Object content, FindQuery query) {
        // Anything other than a live Control is skipped, so disposed or non-widget content is
        // never written to.
        if (!(content instanceof Control control) || control.isDisposed()) {
            return;
        }
        StyledText editor = findEditor(control);
        if (editor != null) {
            // The query is wrapped in a QueryExplanation and formatted by the MongoDB Shell
            // formatter. Focus moves to the editor.
            editor.setText(ShellFormatter.forLanguage(ShellFormatter.MONGODB_SHELL).format(new QueryExplanation(query)));
            editor.setFocus();
        }
        // Showing the tab needs a live root folder and DocumentTab content. When the folder finds
        // no tab for it, the text is still set.
        if (root != null && !root.isDisposed() && content instanceof DocumentTab document) {
            ClosableTab tab = root.findTab(document);
            if (tab != null) {
                root.showTab(tab);
            }
        }
    }

    /** The first editable text editor inside the control. */
    private static StyledText findEditor(Control control) {
        // Searches depth-first in child order. Read-only StyledText widgets are passed over, so
        // only an editable one is returned.
        if (control instanceof StyledText text && text.getEditable()) {
            return text;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                StyledText found = findEditor(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
