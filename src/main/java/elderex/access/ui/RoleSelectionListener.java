/*
 * Menu-item handler that gives one fixed role, held as a TreeSectionBuilder, to the first selected
 * member of a SharedFolderAccessViewer.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.sharing.TreeSectionBuilder;

/**
 * "Change access level" menu item: gives the selected member the item's permission.
 */
class RoleSelectionListener extends SelectionAdapter {

    final SharedFolderAccessViewer viewer;
    final TreeSectionBuilder role;

    RoleSelectionListener(SharedFolderAccessViewer viewer, TreeSectionBuilder role) {
        this.viewer = viewer;
        this.role = role;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Object selected = ((IStructuredSelection) viewer.getViewer().getSelection()).getFirstElement();
        // Nothing happens when nothing is selected, the selection is not a member, or the viewer
        // forbids the change. Only the changed row is refreshed, and no server call is made here.
        if (selected instanceof SharedFolderUser user && viewer.canChangeAccess(user)) {
            user.setRole(role);
            viewer.getViewer().refresh(user);
        }
    }
}
