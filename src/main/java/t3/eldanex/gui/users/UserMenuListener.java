/*
 * Fills the users tree's context menu each time it opens, so every item reflects the selection and
 * permissions of that moment.
 */
package t3.eldanex.gui.users;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The context menu of the users tree, rebuilt when it opens, with each action enabled as the
 * selection allows.
 */
class UserMenuListener extends MenuAdapter {

    final UsersTab owner;
    final Menu menu;

    UserMenuListener(UsersTab owner, Menu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // The old items are disposed first; otherwise each opening would append another full set.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        // Edit, drop, grant, revoke and copy follow the tab's permission map, while add and paste
        // follow only the read-only mode.
        Map permissions = owner.computePermissions();
        boolean readOnly = owner.isReadOnly();
        add("Add User...", !readOnly, owner::addUser);
        add("Edit User...", allowed(permissions, "allow_edit"), owner::editUser);
        add("Drop User", allowed(permissions, "allow_drop"), owner::dropSelectedUsers);
        new MenuItem(menu, SWT.SEPARATOR);
        add("Grant Roles...", allowed(permissions, "allow_grant"), owner::grantRoles);
        add("Revoke Role", allowed(permissions, "allow_revoke"), owner::revokeRoles);
        new MenuItem(menu, SWT.SEPARATOR);
        add("Copy", allowed(permissions, "copy_user"), owner::copySelectedUsers);
        // Paste also needs something copied before, kept in the static copiedUsers of UsersTab.
        add("Paste", !readOnly && !UsersTab.copiedUsers.isEmpty(), owner::pasteUsers);
        new MenuItem(menu, SWT.SEPARATOR);
        add("Refresh", true, owner::refresh);
    }

    private static boolean allowed(Map permissions, String key) {
        // Only a stored Boolean true enables an item; a missing key or any other value disables
        // it.
        return Boolean.TRUE.equals(permissions.get(key));
    }

    private void add(String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, event -> action.run());
    }
}
