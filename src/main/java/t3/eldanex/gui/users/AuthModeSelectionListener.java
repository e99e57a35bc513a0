/*
 * When the first radio button is selected, clears the second, enables the text field and records
 * the choice in the pending edit. While the first button is unselected, the listener does nothing.
 */
package t3.eldanex.gui.users;

import java.util.Optional;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

class AuthModeSelectionListener extends SelectionAdapter {

    final TableEditorPage owner;
    final Button radioOn;
    final Button radioOff;
    final Text textField;
    final PendingEdit settings;


    AuthModeSelectionListener(TableEditorPage owner, Button radioOn, Button radioOff, Text textField,
                              PendingEdit settings) {

        this.owner = owner;
        this.radioOn = radioOn;
        this.radioOff = radioOff;
        this.textField = textField;
        this.settings = settings;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        if (radioOn.getSelection()) {
            radioOff.setSelection(false);
            textField.setEnabled(true);

            // Both flags are stored as present Optionals, authOn true and authOff false, so the
            // pending edit holds an explicit choice.
            settings.authOn = Optional.of(true);
            settings.authOff = Optional.of(false);
        }
    }
}
