/*
 * On each selection event, refreshes the dialog's fields through updateFields, without looking at
 * the event's details.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditSelectionListener2 extends SelectionAdapter {

    final UserEditDialog dialog;


    EditSelectionListener2(UserEditDialog dialog) {

        this.dialog = dialog;
    }


    @Override
    public void widgetSelected(SelectionEvent event) {
        dialog.updateFields();
    }
}
