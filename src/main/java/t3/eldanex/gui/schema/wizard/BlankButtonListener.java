/*
 * Keeps the blank-field type combo's enabled state in step with the radio on every selection
 * event. It then has the dialog recheck OK, because switching modes changes which input must be
 * complete.
 */
package t3.eldanex.gui.schema.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Create blank new field" radio: enables the type combo while it is selected, and re-checks the OK button.
 */
class BlankButtonListener extends SelectionAdapter {

    final AddFieldDialog dialog;

    BlankButtonListener(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.blankTypeCombo.setEnabled(dialog.blankButton.getSelection());
        dialog.updateOkButton();
    }
}
