/*
 * Starts editing by calling the owner tab's editUser on any double-click, without checking where
 * it landed.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickEditListener extends MouseAdapter {

    final UsersTab owner;


    DoubleClickEditListener(UsersTab owner) {
        this.owner = owner;
    }


    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.editUser();
    }
}
