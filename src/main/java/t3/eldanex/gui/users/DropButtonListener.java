/*
 * Forwards a click on the users tab's Drop button to UsersTab.dropSelectedUsers; the event is
 * ignored and the tab is its only state.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Drop" button of the users tab.
 */
class DropButtonListener extends SelectionAdapter {

    final UsersTab owner;

    DropButtonListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.dropSelectedUsers();
    }
}
