/*
 * Fills the context menu each time it is shown. It picks the item set from the list captured when
 * createContextMenu built the menu.
 */
package t3.utils.bookmarks;

import java.util.List;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class HistoryMenuListener extends MenuAdapter {

    final HistoryContextMenu owner;
    final List items;
    final Menu menu;

    HistoryMenuListener(HistoryContextMenu owner, List items, Menu menu) {
        this.owner = owner;
        this.items = items;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Exactly one entry gets the full set. Any other count gets only remove and clear; because
        // createContextMenu refuses an empty list, that means several entries.
        if (items.size() == 1) {
            owner.addMenuItems(menu, this.owner.tab);
        } else {
            owner.addReducedMenuItems(menu);
        }
    }
}
