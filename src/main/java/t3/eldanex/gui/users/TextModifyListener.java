/*
 * On every text change, copies the field's text into the description of the user in each pending
 * edit, then asks the owner panel to refresh its state.
 */
package t3.eldanex.gui.users;

import java.util.function.Consumer;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

class TextModifyListener implements ModifyListener {

    final UserEditPanel owner;
    final Text textField;


    TextModifyListener(UserEditPanel owner, Text textField) {
        this.owner = owner;
        this.textField = textField;
    }


    @Override
    public void modifyText(ModifyEvent e) {
        owner.pendingEdits.forEach((Consumer<PendingEdit>) edit -> edit.getUser().setDescription(textField.getText()));
        owner.refreshState();
    }
}
