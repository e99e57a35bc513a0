/*
 * Stacks a read-only text editor and a hint panel in one container with a StackLayout, so only one
 * of them shows at a time. showEntry picks which: the hint for null, otherwise the editor loaded
 * with the entry's query text. The constructor chooses SQL or JavaScript/JSON highlighting once,
 * from the tab type, and starts on the hint.
 */
package t3.eldanex.gui.preview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.history.HistoryEntry;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

/**
 * The read-only preview of a query history entry, highlighted in the language of the tab (SQL for
 * the SQL tab, JavaScript/JSON otherwise); a hint is shown while no entry is selected.
 */
public class QueryPreviewEditor {

    private final Composite container;
    private final StackLayout stack = new StackLayout();
    private final JsonTextEditor editorArea;
    private final Composite hintPanel;
    private final Label emptyHintLabel;

    public QueryPreviewEditor(Composite parent, QueryTabType tab) {
        container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(stack);

        // Calling equals on the constant means a null tab gets JAVA_JSON highlighting.
        EditorLanguage language = QueryTabType.SQL_TAB.equals(tab) ? EditorLanguage.SQL : EditorLanguage.JAVA_JSON;
        editorArea = new JsonTextEditor(container, SWT.NONE, language, JsonTextEditor.READ_ONLY | JsonTextEditor.LINE_NUMBERS);

        hintPanel = new Composite(container, SWT.NONE);
        hintPanel.setLayout(new GridLayout(1, false));
        emptyHintLabel = new Label(hintPanel, SWT.WRAP | SWT.CENTER);
        emptyHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        emptyHintLabel.setText("To see a preview, please select an entry from the list above.");
        // Without this, the StackLayout has no top control and shows nothing at first.
        showEntry(null);
    }

    public JsonTextEditor getEditorArea() {
        return editorArea;
    }

    public Label getEmptyHintLabel() {
        return emptyHintLabel;
    }

    /** Shows the entry's text, or the hint for null. */
    public void showEntry(HistoryEntry entry) {
        // Lets a selection that arrives after the preview is closed do nothing.
        if (container.isDisposed()) {
            return;
        }
        if (entry == null) {
            stack.topControl = hintPanel;
        } else {
            editorArea.setText(entry.getQueryText());
            // Loading text counts as an edit unless the dirty flag is reset.
            editorArea.setDirty(false);
            stack.topControl = editorArea;
        }
        // A StackLayout applies a new topControl only when laid out again.
        container.layout(true);
    }
}
