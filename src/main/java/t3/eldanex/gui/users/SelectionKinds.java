/*
 * Tells whether every item selected in the users tree carries a user, or every one a role, by the
 * type of its data; a mixed selection gives false to both.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.widgets.TreeItem;

import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;

/**
 * What the selection of the users tree holds: only users, or only roles.
 */
final class SelectionKinds {

    private SelectionKinds() {
    }

    static boolean allUsers(TreeItem[] selection) {
        for (TreeItem item : selection) {
            if (!(item.getData() instanceof DbUser)) {
                return false;
            }
        }
        // An empty selection passes the loop untouched, so it is refused here.
        return selection.length > 0;
    }

    static boolean allRoles(TreeItem[] selection) {
        for (TreeItem item : selection) {
            if (!(item.getData() instanceof Role)) {
                return false;
            }
        }
        return selection.length > 0;
    }
}
