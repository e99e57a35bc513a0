/*
 * Makes the Access column editable with a list of roles for SharedFolderUser rows. The option
 * hooks inherited from EditingSupportBase route through getRole, setRole and getRoleValues.
 * Whether a row is editable depends on the owning viewer's currentUserRole and its canChangeAccess
 * check, and the label providers call the same canEdit when deciding what to draw.
 */
package elderex.access.ui;

import t3.access.SessionManager;
import t3.sharing.TreeSectionBuilder;
import t3.utils.swt.EditingSupportBase;

class AccessEditingSupport extends EditingSupportBase {
    final SharedFolderAccessViewer viewer;

    public AccessEditingSupport(SharedFolderAccessViewer viewer) {
        super(viewer.getViewer());
        this.viewer = viewer;
    }

    protected String getDisplayText(TreeSectionBuilder val) {
        return val.getDisplayName();
    }

    protected TreeSectionBuilder getRole(Object element) {
        TreeSectionBuilder permission = null;
        // Elements that are not SharedFolderUser have no role, so null is returned for them.
        if (element instanceof SharedFolderUser) {
            permission = ((SharedFolderUser) element).getRole();
        }
        return permission;
    }

    protected void setRole(Object element, TreeSectionBuilder value) {
        if (element instanceof SharedFolderUser) {
            ((SharedFolderUser) element).setRole(value);
            // Refreshing and redrawing the tree makes the label providers repaint the row with its
            // new role and check its editing frame again.
            viewer.getViewer().refresh();
            viewer.getViewer().getTree().redraw();
        }
    }

    protected TreeSectionBuilder[] getRoleValues(Object object) {
        // Every TreeSectionBuilder value is offered, whatever the row.
        return TreeSectionBuilder.values();
    }

    @Override
    protected boolean canEdit(Object element) {
        if (!(element instanceof SharedFolderUser)) {
            return false;
        }
        SharedFolderUser folderUser = (SharedFolderUser) element;
        // With a null current role, every row except the signed-in account's own email is
        // editable. With ADMIN, only rows that pass canChangeAccess are editable. With any other
        // role, no row is.
        if (viewer.currentUserRole == null) {
            return !folderUser.getEmail().equals(SessionManager.getInstance().getAccountDetails().getEmail());
        } else {
            return viewer.currentUserRole == TreeSectionBuilder.ADMIN && viewer.canChangeAccess(folderUser);
        }
    }

    @Override
    protected Object[] getOptions(Object element) {
        return getRoleValues(element);
    }

    @Override
    protected void setOptionValue(Object element, Object value) {
        setRole(element, (TreeSectionBuilder) value);
    }

    @Override
    protected Object getOptionValue(Object element) {
        return getRole(element);
    }

    @Override
    protected String getLabel(Object element) {
        // Options come from getOptions as TreeSectionBuilder values, so this cast holds for every
        // item the editor lists.
        return getDisplayText((TreeSectionBuilder) element);
    }

}
