/*
 * Public entry points for adding push items and separators to a menu, forwarding to this package's
 * package-private menu helpers.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

/**
 * Adds items to a context menu for code outside the main window's package (e.g. the search index menu of
 * the connection tree).
 */
public final class MenuItems {

    private MenuItems() {
    }

    /** A push item that runs the action. */
    public static void addItem(Menu menu, String text, Runnable action) {
        MenuFactory.createItem(menu, text, action, SWT.PUSH);
    }

    public static void addSeparator(Menu menu) {
        // Goes through MenuSeparators to MenuUtils, so nothing is added to an empty menu or right
        // after another separator.
        MenuSeparators.addSeparator(menu);
    }
}
