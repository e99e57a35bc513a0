/*
 * Adds a cascading Color entry with an icon to an SWT menu and hands the new submenu to
 * ColorPalette.fillMenu, together with the pick callback and a supplier of the current color.
 */
package t3.utils.swt;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu entries built from a recipe, such as the "Color" submenu of connection trees.
 */
public final class MenuItemFactory {

    private MenuItemFactory() {
    }

    /**
     * Adds a "Color" cascade entry whose submenu offers the palette colors (see
     * {@link ColorPalette}); the current color (null for none) is checked, a pick goes to onPick.
     */
    public static MenuItem create(Menu menu, Consumer<Color> onPick, Supplier<RGB> current) {
        MenuItem item = new MenuItem(menu, SWT.CASCADE);
        // The & makes r the item's mnemonic key.
        item.setText("Colo&r");
        item.setImage(ColorPalette.getColorIcon());
        Menu colors = new Menu(menu);
        item.setMenu(colors);
        // The current RGB is read once, when the entry is built, not each time the submenu opens;
        // a null supplier or a null RGB both mean no color.
        RGB rgb = current == null ? null : current.get();
        // Each call of this supplier creates a new Color on the default display, or gives null
        // when there is no current color.
        ColorPalette.fillMenu(colors, onPick, () -> rgb == null ? null : new Color(Display.getDefault(), rgb), "Default");
        return item;
    }
}
