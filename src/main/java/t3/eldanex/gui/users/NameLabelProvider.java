/*
 * Labels Role rows with the role's name and the icon that each Role supplies. Any other element
 * gets empty text and the column provider's default image.
 */
package t3.eldanex.gui.users;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.query.role.Role;

class NameLabelProvider extends ColumnLabelProvider {

    final RolesPanel owner;


    NameLabelProvider(RolesPanel owner) {
        this.owner = owner;
    }


    @Override
    public String getText(Object element) {
        if (!(element instanceof Role)) {
            return "";
        }
        final Role role = (Role)element;
        return  role.getName();
    }


    @Override
    public Image getImage(Object element) {
        if (element instanceof Role) {
            return ((Role) element).getRoleIcon();
        }
        return super.getImage(element);
    }
}
