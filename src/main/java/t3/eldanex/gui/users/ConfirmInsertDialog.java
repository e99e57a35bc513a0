/*
 * Reuses the user list dialog with a fixed title and question.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks before pasted users are written to the database, listing them with the names they get.
 */
class ConfirmInsertDialog extends ButtonDialog {

    ConfirmInsertDialog(Shell parent) {
        super(parent, "Paste Users", "The following users will be inserted. Continue?");
    }

    /**
     * Must be called before open; it takes each pending user's DbUser in the given order and
     * replaces the list.
     */
    void setItems(List<PendingUser> items) {
        List<t3.utils.query.role.DbUser> list = new ArrayList<>();
        for (PendingUser item : items) {
            list.add(item.user);
        }
        users = list;
    }
}
