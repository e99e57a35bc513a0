/*
 * Builds the context menu of the field weights table each time a menu is requested, offering Move
 * up and Move down for a single selected row. A new pop-up menu is created and attached to the
 * table on each request. Each item calls the controller's reorderFields with the current selection
 * index, the neighbouring index and a direction constant.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.gui.AcceleratorWidget;
import t3.utils.swt.SwtUtils;

/**
 * Context menu listener for moving items inside the weight table
 */
class IndexMoveMenuListener implements MenuDetectListener {

    final TextIndexOptions controller;

    IndexMoveMenuListener(TextIndexOptions controller) {
        this.controller = controller;
    }

    @Override
    public void menuDetected(MenuDetectEvent e) {
        // With no row or several rows selected, the table's menu is removed, so nothing pops up.
        if (controller.fieldWeightsTable.getSelection().length != 1) {
            controller.fieldWeightsTable.setMenu(null);
            return;
        }

        // Rows are compared by identity with the first and last items. In a one-row table the row
        // is both at the top and the bottom, so the attached menu has no items.
        final boolean atTop = controller.fieldWeightsTable.getItems()[0]
                == controller.fieldWeightsTable.getSelection()[0];
        final boolean atBottom = controller.fieldWeightsTable.getItems()[controller.fieldWeightsTable.getItemCount() - 1]
                == controller.fieldWeightsTable.getSelection()[0];

        final Menu popupMenu = new Menu(controller.fieldWeightsTable.getShell(), SWT.POP_UP);
        // Ties the menu to the table's lifetime, so it is disposed when the table is.
        controller.fieldWeightsTable.addDisposeListener(e1 -> popupMenu.dispose());
        controller.fieldWeightsTable.setMenu(popupMenu);

        // Dispose previous menu items
        if (!SwtUtils.isDisposed(popupMenu)) {
            for (MenuItem item : popupMenu.getItems()) {
                item.dispose();
            }
        }

        if (!atTop) {
            // The selection index is read when the item is chosen, not when the menu is built. For
            // a selected row 3, this reorders 3 to 2.
            AcceleratorWidget.createMenuItem("Move up", popupMenu,
                    e1 -> controller.reorderFields(controller.fieldWeightsTable.getSelectionIndex(),
                            controller.fieldWeightsTable.getSelectionIndex() - 1, TextIndexOptions.DIRECTION_UP));
        }

        if (!atBottom) {
            // Mirrors Move up. For a selected row 3, this reorders 3 to 4 with the down direction.
            AcceleratorWidget.createMenuItem("Move down", popupMenu,
                    e2 -> controller.reorderFields(controller.fieldWeightsTable.getSelectionIndex(),
                            controller.fieldWeightsTable.getSelectionIndex() + 1, TextIndexOptions.DIRECTION_DOWN));
        }
    }

}
