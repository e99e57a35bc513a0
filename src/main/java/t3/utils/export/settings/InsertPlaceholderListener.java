/*
 * Handler for the placeholder tool item that opens the given menu just below the item.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The placeholder button beside the file name: opens the menu of placeholders under it.
 */
class InsertPlaceholderListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;
    final ToolItem item;
    final Menu menu;

    InsertPlaceholderListener(ExportSettingsDialog dialog, ToolItem item, Menu menu) {
        this.dialog = dialog;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Rectangle bounds = item.getBounds();
        // The item's bounds are relative to its tool bar, so the bottom-left corner (x, y +
        // height) is converted through the parent to display coordinates, which menu locations
        // use. An item at 10,4 with height 22 opens the menu at the display point of 10,26.
        Point at = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(at);
        menu.setVisible(true);
    }
}
