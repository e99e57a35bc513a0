/*
 * Holds the shared part of one new-query page. The constructor builds an editable JsonTextEditor
 * with line numbers in the parent, loads the starting text and marks the editor clean. Subclasses
 * state the target kind and, in createResource, turn editor.getText() into a new saved query.
 * readText reads the name field that goes with the page.
 */
package t3.utils.bookmarks.ui.query.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import app.utils.gui.HintTextBox;
import sharing.QueryKind;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

/**
 * One page of the "New query" dialog (collection query, aggregation, SQL, script): the editor of
 * that kind of query, the kind of target it runs on, and the saved query it creates.
 */
public abstract class QueryTab {

    protected final Composite parent;
    /** The editor of the page's query text. */
    protected final JsonTextEditor editor;

    /** A page whose editor, in the language, starts with the query's text. */
    protected QueryTab(Composite parent, EditorLanguage language, String text) {
        this.parent = parent;
        editor = new JsonTextEditor(parent, SWT.NONE, language, JsonTextEditor.EDITABLE | JsonTextEditor.LINE_NUMBERS);
        // The editor spans two columns, so the parent must use a two-column GridLayout.
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        editor.setText(text);
        // This is cleared after setText, so the loaded text counts as unchanged until the user
        // edits it.
        editor.setDirty(false);
    }

    /** The kind of target (collection, database...) the query needs. */
    public abstract QueryKind getTargetType();

    /** A new saved query of this kind holding the page's query text. */
    public abstract QueryNode createResource();

    /** The name typed for the query, as typed (trimmed by the caller). */
    public String readText(HintTextBox nameField) {
        // A null or disposed field gives an empty name instead of failing.
        return nameField == null || nameField.isDisposed() ? "" : nameField.getText();
    }
}
