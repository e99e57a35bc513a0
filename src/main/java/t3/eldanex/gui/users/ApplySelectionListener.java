/*
 * On a click, calls the owner tab's showInfo and then revokeRoles, in that order.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplySelectionListener extends SelectionAdapter {

    final UsersTab owner;


    ApplySelectionListener(UsersTab owner) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.showInfo();
        owner.revokeRoles();
    }
}
