/*
 * Maps the combo's selected index to the same position in roleFilterOptions, so the combo's items
 * and that list must be in the same order.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The role filter of the users tab: lists only the users holding the role chosen (or all for "<any>").
 */
class RoleFilterListener extends SelectionAdapter {

    final UsersTab owner;

    RoleFilterListener(UsersTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        int index = owner.roleCombo.getSelectionIndex();
        // getSelectionIndex returns -1 when nothing is selected, and the upper bound covers a
        // combo with more items than options; the tree is filled again only for a valid index.
        if (index >= 0 && index < owner.roleFilterOptions.size()) {
            owner.roleFilter = (t3.utils.query.role.Role) owner.roleFilterOptions.get(index);
            owner.populateTree();
        }
    }
}
