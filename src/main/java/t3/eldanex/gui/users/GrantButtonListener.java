/*
 * Forwards a click on the users tab's Grant Roles button to UsersTab.grantRoles; the event is
 * ignored and the tab is its only state.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Grant Roles..." button of the users tab.
 */
class GrantButtonListener extends SelectionAdapter {

    final UsersTab owner;

    GrantButtonListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.grantRoles();
    }
}
