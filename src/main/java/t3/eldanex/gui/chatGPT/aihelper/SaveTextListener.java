/*
 * Handles the save button of AiHelperPanel2. Depending on the editor's owner, it first asks for
 * confirmation, then passes the text field's contents to the editor's ownerCallback.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.ConfirmableEditor;
import t3.eldanex.gui.query.tabs.DataTab;
import app.utils.SearchOptions;
import app.utils.TabComponent;
import t3.utils.dialog.SaveChangesDialog;

/**
 * Represents a listener for events to save text in the editor.
 */
class SaveTextListener extends SelectionAdapter {

    final Text textField;
    final AiHelperPanel2 editor;

    SaveTextListener(AiHelperPanel2 editor, Text textField) {
        this.editor = editor;
        this.textField = textField;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A DataTab owner is checked first, so a DataTab that is also a ConfirmableEditor only
        // sees the SaveChangesDialog. When options.enabled is set after the dialog returns, the
        // save is dropped.
        if (editor.owner instanceof DataTab) {
            SearchOptions options = new SearchOptions();
            options.text = "Save Changes";
            SaveChangesDialog.show((TabComponent) editor.owner, options);
            if (options.enabled) {
                return;
            }
        } else if (editor.owner instanceof ConfirmableEditor && ((ConfirmableEditor) editor.owner).confirmSaveCancelled()) {
            return;
        }

        editor.ownerCallback.accept(textField.getText());
    }
}
