/*
 * Wraps PreviewPanel so that a view mode sets the highlighting language and only query entries are
 * previewed.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.queries.QueryNode;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.utils.editor.EditorLanguage;
import t3.utils.syntax.ViewMode;

/**
 * The preview of a query browser: the selected saved query in the syntax of its kind, or the
 * placeholder when nothing (or a folder) is selected.
 */
public class PreviewPane extends PreviewPanel {

    public PreviewPane(Composite parent, Object source) {
        super(parent, source);
    }

    /** Highlights the preview as SQL or as mongo shell JavaScript/JSON. */
    public void setMode(ViewMode mode) {
        // Any mode other than SQL gets JAVA_JSON highlighting.
        setLanguage(mode == ViewMode.SQL ? EditorLanguage.SQL : EditorLanguage.JAVA_JSON);
    }

    /** Shows the entry; null or a folder shows the placeholder. */
    public void setEntry(BookmarkEntry entry) {
        // Only a QueryNode is previewed; any other entry type is passed on as null.
        showPreview(entry instanceof QueryNode node ? node : null);
    }
}
