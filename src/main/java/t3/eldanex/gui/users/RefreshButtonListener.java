/*
 * Forwards a click on the users tab's Refresh button to UsersTab.refresh; the event is ignored and
 * the tab is its only state.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Refresh" button of the users tab.
 */
class RefreshButtonListener extends SelectionAdapter {

    final UsersTab owner;

    RefreshButtonListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refresh();
    }
}
