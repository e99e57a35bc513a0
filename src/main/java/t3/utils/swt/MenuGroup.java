/*
 * Pairs a cascade menu item with the submenu it opens, as two public final fields set once in the
 * constructor.
 */
package t3.utils.swt;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A cascading menu item and the submenu it opens.
 */
public final class MenuGroup {

    /** The item in the parent menu. */
    public final MenuItem menuItem;
    /** The submenu the item opens. */
    public final Menu menu;

    public MenuGroup(MenuItem menuItem, Menu menu) {
        this.menuItem = menuItem;
        this.menu = menu;
    }
}
