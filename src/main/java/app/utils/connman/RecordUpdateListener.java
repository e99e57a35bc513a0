/*
 * Reacts to a check box toggle by copying its state into the dialog's history options, then
 * re-evaluating the OK button so the button reflects the newly stored choice.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Record document update" check box of the collection history tab: stores the choice and
 * checks the OK button again.
 */
class RecordUpdateListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    RecordUpdateListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.historyOptions.setRecordUpdate(dialog.recordUpdateCheck.getSelection());
        dialog.updateOkButton();
    }
}
