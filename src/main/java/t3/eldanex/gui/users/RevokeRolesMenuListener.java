/*
 * Rebuilds the context menu each time it is shown, leaving a single Revoke Roles item bound to the
 * remove-item shortcut. The item is enabled only while the dialog's user table has selected rows.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

import app.utils.gui.AcceleratorWidget;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;

class RevokeRolesMenuListener extends MenuAdapter {

    final Menu menu;
    final UserEditDialog dialog;


    RevokeRolesMenuListener(UserEditDialog dialog, Menu menu) {
        this.dialog = dialog;
        this.menu = menu;
    }


    @Override
    public void menuShown(MenuEvent e) {
        // Disposing the previous items first stops the menu from gaining a duplicate entry on each
        // showing.
        MenuItem[] items = menu.getItems();
        for (MenuItem item: items) {
            item.dispose();
        }

        AcceleratorWidget removeMenuItem = new AcceleratorWidget(menu, SWT.NONE);
        removeMenuItem.setText("Revoke Roles");
        ShortcutUtils.applyAccelerator(removeMenuItem, ShortcutAction.GENERAL_REMOVE_ITEM);
        TableItem[] selectedRows = dialog.userTable.getSelection();
        // For example, with no rows selected the item is disabled, and selecting one row enables
        // it the next time the menu is shown.
        removeMenuItem.setEnabled(selectedRows != null && selectedRows.length > 0);
        removeMenuItem.addSelectionListener(new RevokeSelectionListener(this));
    }
}
