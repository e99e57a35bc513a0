/*
 * Forwards a click on the users tab's Edit button to UsersTab.editUser; the event is ignored and
 * the tab is its only state.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Edit..." button of the users tab.
 */
class EditButtonListener extends SelectionAdapter {

    final UsersTab owner;

    EditButtonListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.editUser();
    }
}
