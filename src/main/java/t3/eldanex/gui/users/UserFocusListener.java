/*
 * Forwards every focus gain of the users tree to its tab's onFocusGained; focus loss is ignored.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * The users tree got the focus: the main window's actions follow the users tab.
 */
class UserFocusListener extends FocusAdapter {

    final UsersTab owner;

    UserFocusListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
        owner.onFocusGained();
    }
}
