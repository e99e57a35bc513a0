/*
 * Edits a DbUser in a dialog, keeping a copy taken in setUser so that cancel can restore the
 * model. Name, description and document are committed, and the dialog closed, only once
 * readDocument succeeds.
 */
package t3.eldanex.gui.users;

import org.apache.tika.utils.StringUtils;
import org.eclipse.swt.widgets.Shell;

import app.utils.document.DocumentField;
import t3.utils.query.RoleManager;
import t3.utils.query.role.DbUser;

public class BookmarkEditDialog extends UserEditDialog {


    public BookmarkEditDialog(Shell parentShell, boolean standalone, RoleManager roleManager) {
        super(parentShell, standalone, roleManager);
    }


    private DbUser originalBookmark;


    @Override
    public void setUser(DbUser bookmark) {
        super.setUser(bookmark);
        originalBookmark = bookmark.copy();
    }


    @Override
    protected void okPressed() {
        model.setName(nameField.getText());
        // A blank value field keeps the existing description instead of clearing it.
        if (!StringUtils.isBlank(valueField.getText())) {
            model.setDescription(valueField.getText());
        }

        DocumentField document = readDocument(false);
        // When readDocument gives null, the dialog stays open, and the model keeps the name and
        // description already set above.
        if (document == null) {
            return;
        }
        model.setDocument(document);
        setReturnCode(OK);
        close();
    }


    @Override
    protected void cancelPressed() {
        // Restoring from the copy undoes changes made to the model while the dialog was open; this
        // relies on setUser having run first.
        model.copyFrom(originalBookmark);
        super.cancelPressed();
    }
}
