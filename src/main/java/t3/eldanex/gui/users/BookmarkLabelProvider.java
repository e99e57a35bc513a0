/*
 * Labels DbUser rows with their name and database joined by " @ ", so name admin and database
 * sales give "admin @ sales", and adds the DbUser icon. Other elements get empty text and the
 * default image.
 */
package t3.eldanex.gui.users;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.query.role.DbUser;

class BookmarkLabelProvider extends ColumnLabelProvider {

    final ButtonDialog dialog;


    BookmarkLabelProvider(ButtonDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public String getText(Object element) {
        if (!(element instanceof DbUser)) {
            return "";
        }
        DbUser bookmark = (DbUser) element;
        return bookmark.getName() + " @ " + bookmark.getDatabase();
    }


    @Override
    public Image getImage(Object element) {
        if (element instanceof DbUser) {
            return DbUser.getIcon();
        }
        return super.getImage(element);
    }
}
