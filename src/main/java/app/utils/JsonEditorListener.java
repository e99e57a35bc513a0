/*
 * Opens a dialog on selection, filled with the owner editor's text as formatted by
 * JsonQueryFormatter using the editor font settings. It writes the dialog's result back into the
 * editor when the dialog returns 0.
 */
package app.utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.dialogs.QueryDialog;
import t3.utils.settings.editor.EditorFontConfig;
import t3.utils.json.format.JsonQueryFormatter;

class JsonEditorListener extends SelectionAdapter {
    final JsonEditorHost owner;
    final Composite composite;

    JsonEditorListener(JsonEditorHost owner, Composite composite) {
        this.owner = owner;
        this.composite = composite;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        QueryDialog queryDialog = new QueryDialog(this.composite.getShell(), 0, 0);
        queryDialog.setTitle("Query JSON Editor");
        queryDialog.addButton(IDialogConstants.OK_LABEL);
        // The dialog shows the formatted text, not the raw editor text, so the editor's own
        // formatting can change after a round trip.
        queryDialog.setContent(JsonQueryFormatter.format(owner.editor.getText(), EditorFontConfig.getInstance().getSettings()));
        // Only return code 0 copies the result back; any other code leaves the editor as it was.
        if (queryDialog.open() == 0) {
            String query = queryDialog.getResult();
            owner.editor.setText(query);
        }
    }
}
