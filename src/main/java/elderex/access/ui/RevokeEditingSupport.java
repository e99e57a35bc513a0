/*
 * Turns a click on a member's revoke cell into a revocation. canEdit checks that the element is a
 * SharedFolderUser, that AccessEditingSupport would allow editing it and that the viewer allows
 * changing that member's access, and only then asks the viewer to revoke. It always returns false,
 * so no editor opens.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

/**
 * Revokes a member's access when the revoke cell of the row is clicked (when the user may change
 * that member's access). The cell itself is never edited.
 */
class RevokeEditingSupport extends EditingSupport {

    final SharedFolderAccessViewer viewer;

    RevokeEditingSupport(SharedFolderAccessViewer viewer, ColumnViewer columnViewer) {
        super(columnViewer);
        this.viewer = viewer;
    }

    @Override
    protected boolean canEdit(Object element) {
        // A fresh AccessEditingSupport is built here only to reuse its canEdit rule. Both checks
        // must pass.
        if (element instanceof SharedFolderUser user && new AccessEditingSupport(viewer).canEdit(user)
                && viewer.canChangeAccess(user)) {
            viewer.revokeAccess(user);
        }
        return false;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return null;
    }

    @Override
    protected Object getValue(Object element) {
        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // nothing is edited
    }
}
