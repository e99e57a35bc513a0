/*
 * Handles both parts of a drop-down tool item: a press on the arrow only opens the given menu, and
 * any other press saves.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * The toolbar's save drop-down: the arrow opens the file menu (load/save query or file), the
 * button saves the query to the query store, or to a file when saved queries aren't available.
 */
class SaveMenuListener extends SelectionAdapter {

    final SqlTab tab;
    final Menu menu;

    SaveMenuListener(SqlTab tab, Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW && e.widget instanceof ToolItem item) {
            Rectangle bounds = item.getBounds();
            // Places the menu at the item's bottom-left corner, converted from toolbar to screen
            // coordinates. For example, an item at (10, 0) with height 24 opens it at toolbar
            // point (10, 24).
            Point at = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
            menu.setLocation(at);
            menu.setVisible(true);
            return;
        }
        // Because of the return above, this feature check runs only for the button part.
        if (AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) {
            tab.saveQuery();
        } else {
            tab.saveFile();
        }
    }
}
