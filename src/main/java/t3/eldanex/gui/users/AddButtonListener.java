/*
 * Forwards a click on the users tab's Add button to UsersTab.addUser; the event is ignored and the
 * tab is its only state.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Add..." button of the users tab.
 */
class AddButtonListener extends SelectionAdapter {

    final UsersTab owner;

    AddButtonListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addUser();
    }
}
