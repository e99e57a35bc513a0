/*
 * Gives the users tree its texts and icons: a user by its name with the shared user icon, a role
 * as name @ database with its own icon.
 */
package t3.eldanex.gui.users;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;

/**
 * Labels of the users tree: a user by its name, each of its roles as "role @ database".
 */
class UserLabelProvider extends LabelProvider {

    @Override
    public String getText(Object element) {
        if (element instanceof DbUser user) {
            return user.getName();
        }
        if (element instanceof Role role) {
            return role.getName() + " @ " + role.getDatabase();
        }
        // Any other element falls back to the default text of LabelProvider and gets no image.
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof DbUser) {
            return DbUser.getIcon();
        }
        if (element instanceof Role role) {
            return role.getRoleIcon();
        }
        return null;
    }
}
