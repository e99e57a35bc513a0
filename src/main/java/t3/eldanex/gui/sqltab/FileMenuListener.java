/*
 * Clears the menu and refills it by calling the tab's item builders in a fixed order. That order
 * sets the menu's layout: two load entries, a separator, then four save entries.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the SQL tab's file popup each time it opens: load query/file, then the save entries. The
 * items are rebuilt on every showing so feature changes and shortcut changes are picked up.
 */
class FileMenuListener extends MenuAdapter {

    final SqlTab tab;
    final Menu menu;

    FileMenuListener(SqlTab tab, Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Disposes every item, not just ones added here, so the menu holds only what the builders
        // below add.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        tab.addLoadQueryItem(menu);
        tab.addLoadFileItem(menu);
        new MenuItem(menu, SWT.SEPARATOR);
        tab.addSaveQueryItem(menu);
        tab.addSaveQueryAsItem(menu);
        tab.addSaveFileItem(menu);
        tab.addSaveFileAsItem(menu);
    }
}
