/*
 * Rebuilds a unit context menu each time it opens, with edit and remove entries whose listeners
 * call back into the owning item. Both entries are disabled when the owner's viewer has nothing
 * selected.
 */
package t3.eldanex.gui.connselect;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;

class UnitContextMenuListener extends MenuAdapter {
    final HistoryItem owner;
    final Menu menu;

    UnitContextMenuListener(HistoryItem item, Menu menu) {
        this.owner = item;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        MenuItem[] items = menu.getItems();
        for (MenuItem item : items) {
            item.dispose();
        }
        boolean controlsDisabled = owner.viewer.getStructuredSelection().isEmpty();
        MenuItem editUnit = new MenuItem(menu, SWT.PUSH);
        editUnit.setText("Edit selected units");
        editUnit.addSelectionListener(new EditUnitListener(this));
        // Enter is shown as the edit accelerator; the remove accelerator comes from the configured
        // shortcut for GENERAL_REMOVE_ITEM.
        editUnit.setAccelerator(SWT.CR);
        editUnit.setImage(IconRegistry.getIcon(IconKey.Edit));
        editUnit.setEnabled(!controlsDisabled);

        MenuItem removeUnit = new MenuItem(menu, SWT.PUSH);
        removeUnit.setText("Remove selected units");
        removeUnit.addSelectionListener(new RemoveUnitListener(this));

        ShortcutUtils.applyAccelerator(removeUnit, ShortcutAction.GENERAL_REMOVE_ITEM);

        removeUnit.setImage(IconRegistry.getIcon(IconKey.Delete));
        removeUnit.setEnabled(!controlsDisabled);

    }

}
