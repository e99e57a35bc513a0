/*
 * Reaches the dialog through the menu listener's dialog field at click time, so it acts on
 * whatever dialog that field holds then; the event is ignored.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Revoke Roles" of the roles table of the user dialog: takes the selected roles off the user.
 */
class RevokeSelectionListener extends SelectionAdapter {

    final RevokeRolesMenuListener menuListener;

    RevokeSelectionListener(RevokeRolesMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        menuListener.dialog.revokeSelectedRoles();
    }
}
