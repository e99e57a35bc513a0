package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

// When the first radio button gets selected, selects the second one, clears the third one
// and disables the text field.
class PasswordModeSelectionListener extends SelectionAdapter {

    final TableEditorPage owner;
    final Button radioOn;
    final Button radioOff;
    final Button radioOther;
    final Text textField;


    PasswordModeSelectionListener(TableEditorPage owner, Button radioOn, Button radioOff, Button radioOther,
        Text textField) {

        this.owner = owner;
        this.radioOn = radioOn;
        this.radioOff = radioOff;
        this.radioOther = radioOther;
        this.textField = textField;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        // Acts only when the first radio becomes selected. Deselecting it leaves the other radios
        // and the field unchanged.
        if (radioOn.getSelection()) {
            radioOff.setSelection(true);
            radioOther.setSelection(false);

            textField.setEnabled(false);
        }
    }
}
