/*
 * Decides, each time the tree's context menu opens, whether it gets the access actions or is
 * hidden, based on the first selected row. Filling and hiding are delegated to the viewer, which
 * rebuilds the items on every fill.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import t3.access.SessionManager;
import t3.sharing.TreeSectionBuilder;

class AccessMenuListener extends MenuAdapter {
    final SharedFolderAccessViewer viewer;
    final Menu menu;

    AccessMenuListener(SharedFolderAccessViewer viewer, Menu menu) {
        super();
        this.viewer = viewer;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Only the first selected element counts. Selecting anything other than a SharedFolderUser
        // leaves the menu untouched.
        Object selection = ((TreeSelection) viewer.getViewer().getSelection()).getFirstElement();
        if (selection instanceof SharedFolderUser) {
            SharedFolderUser folderUser = (SharedFolderUser) selection;
            // Rows that fail canChangeAccess, such as the only active admin, never get the menu,
            // whatever the current role.
            if (!viewer.canChangeAccess(folderUser)) {
                viewer.hideMenu(menu);
            } else {
                // With no current role, the menu is offered for everyone except the signed-in
                // account itself. With ADMIN it is offered for all rows, and with any other role
                // it is never offered.
                if (viewer.currentUserRole == null) {
                    if (!folderUser.getEmail().equals(SessionManager.getInstance().getAccountDetails().getEmail())) {
                        viewer.fillMenu(menu);
                    } else {
                        viewer.hideMenu(menu);
                    }
                } else if (viewer.currentUserRole == TreeSectionBuilder.ADMIN) {
                    viewer.fillMenu(menu);
                } else {
                    viewer.hideMenu(menu);
                }
            }
        }
    }
}
