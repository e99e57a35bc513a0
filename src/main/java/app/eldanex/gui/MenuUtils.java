/*
 * Menu helpers for separators: addSeparator checks the last existing item before adding one, while
 * appendSeparator skips that check and always adds.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Separators for menus that are filled piece by piece: a separator is never the first item and
 * never follows another separator, so items left out by feature checks leave no empty groups.
 */
public final class MenuUtils {

    private MenuUtils() {
    }

    /** Adds a separator unless the menu is empty or already ends with one. */
    public static MenuItem addSeparator(Menu menu) {
        int count = menu.getItemCount();
        // Tests the SWT.SEPARATOR style bit of the last item; e.g. items [Open, ---] give null,
        // while [Open] gets a new separator. Callers must allow for the null return.
        if (count == 0 || (menu.getItem(count - 1).getStyle() & SWT.SEPARATOR) != 0) {
            return null;
        }
        return new MenuItem(menu, SWT.SEPARATOR);
    }

    /** Appends a separator at the end of the menu, whatever precedes it. */
    public static MenuItem appendSeparator(Menu menu) {
        return new MenuItem(menu, SWT.SEPARATOR);
    }
}
