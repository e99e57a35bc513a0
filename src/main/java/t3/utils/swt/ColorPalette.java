/*
 * Holds a fixed, ordered table of ten named colors and builds images from it on the default
 * display. The images are cached, the tool icon in one field and one swatch per RGB in a map, and
 * each is rebuilt when found disposed; both builders synchronize on the class. fillMenu uses the
 * same table to build radio items whose images come from getSwatch.
 */
package t3.utils.swt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The colors a connection can be marked with, the menu to pick one, and the small icons that show
 * them.
 */
public final class ColorPalette {

    private static final int ICON_SIZE = 16;
    /**
     * Insertion order fixes the menu order and decides which colors the tool icon uses.
     */
    private static final Map<String, RGB> COLORS = new LinkedHashMap<>();
    /**
     * Keyed by RGB value, so equal colors share one image no matter which object asked.
     */
    private static final Map<RGB, Image> SWATCHES = new LinkedHashMap<>();
    private static Image colorIcon;

    static {
        COLORS.put("Red", new RGB(0xE5, 0x39, 0x35));
        COLORS.put("Orange", new RGB(0xFB, 0x8C, 0x00));
        COLORS.put("Yellow", new RGB(0xFD, 0xD8, 0x35));
        COLORS.put("Green", new RGB(0x43, 0xA0, 0x47));
        COLORS.put("Teal", new RGB(0x00, 0x89, 0x7B));
        COLORS.put("Blue", new RGB(0x1E, 0x88, 0xE5));
        COLORS.put("Purple", new RGB(0x8E, 0x24, 0xAA));
        COLORS.put("Pink", new RGB(0xD8, 0x1B, 0x60));
        COLORS.put("Brown", new RGB(0x6D, 0x4C, 0x41));
        COLORS.put("Grey", new RGB(0x75, 0x75, 0x75));
    }

    private ColorPalette() {
    }

    /**
     * The icon of the "pick a color" tool item: a swatch of four palette colors.
     */
    public static synchronized Image getColorIcon() {
        if (colorIcon == null || colorIcon.isDisposed()) {
            Display display = Display.getDefault();
            colorIcon = new Image(display, ICON_SIZE, ICON_SIZE);
            GC gc = new GC(colorIcon);
            try {
                // Takes every second color, indexes 0, 2, 4 and 6, which are Red, Yellow, Teal and
                // Purple; the table needs at least seven entries.
                RGB[] rgbs = COLORS.values().toArray(new RGB[0]);
                int half = ICON_SIZE / 2;
                for (int i = 0; i < 4; i++) {
                    Color color = new Color(display, rgbs[i * 2]);
                    gc.setBackground(color);
                    // Quadrant i sits at x = (i % 2) * 8 and y = (i / 2) * 8, each 8 by 8: i = 0
                    // is top left, 1 top right, 2 bottom left, 3 bottom right.
                    gc.fillRectangle((i % 2) * half, (i / 2) * half, half, half);
                }
            } finally {
                // The GC is freed even if drawing fails; the image itself stays cached.
                gc.dispose();
            }
        }
        return colorIcon;
    }

    /**
     * A filled square of the color, for menu items.
     */
    public static synchronized Image getSwatch(RGB rgb) {
        Image image = SWATCHES.get(rgb);
        if (image == null || image.isDisposed()) {
            Display display = Display.getDefault();
            image = new Image(display, ICON_SIZE, ICON_SIZE);
            GC gc = new GC(image);
            try {
                gc.setBackground(new Color(display, rgb));
                // The fill leaves a 1-pixel margin. drawRectangle with width 15 covers pixels 0 to
                // 15, framing the 14 by 14 fill.
                gc.fillRectangle(1, 1, ICON_SIZE - 2, ICON_SIZE - 2);
                gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
                gc.drawRectangle(0, 0, ICON_SIZE - 1, ICON_SIZE - 1);
            } finally {
                gc.dispose();
            }
            // If a caller disposes the cached image, it is simply rebuilt on the next call.
            SWATCHES.put(rgb, image);
        }
        return image;
    }

    /**
     * Adds one radio item per palette color and a first item named defaultLabel that picks no
     * color (null). The item of the current color is checked; choosing an item hands its color to
     * the consumer.
     */
    public static void fillMenu(Menu menu, Consumer<Color> onPick, Supplier<Color> current, String defaultLabel) {
        Color selected = current == null ? null : current.get();
        // A disposed current color counts as none.
        RGB selectedRgb = selected == null || selected.isDisposed() ? null : selected.getRGB();
        MenuItem none = new MenuItem(menu, SWT.RADIO);
        none.setText(defaultLabel);
        // The default item is checked when there is no current color or it is not one of the
        // palette's.
        none.setSelection(selectedRgb == null || !COLORS.containsValue(selectedRgb));
        none.addListener(SWT.Selection, e -> {
            // SWT sends Selection to the radio item being unchecked as well as to the one being
            // checked, so only the now-selected item reports a pick.
            if (none.getSelection()) {
                onPick.accept(null);
            }
        });
        for (Map.Entry<String, RGB> entry : COLORS.entrySet()) {
            MenuItem item = new MenuItem(menu, SWT.RADIO);
            item.setText(entry.getKey());
            item.setImage(getSwatch(entry.getValue()));
            item.setSelection(entry.getValue().equals(selectedRgb));
            item.addListener(SWT.Selection, e -> {
                if (item.getSelection()) {
                    // Every pick hands the consumer a newly created Color.
                    onPick.accept(new Color(menu.getDisplay(), entry.getValue()));
                }
            });
        }
    }

    /**
     * The background of selected rows in owner-drawn lists.
     */
    public static Color selectionColor() {
        // A system color belongs to the display.
        return Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
    }
}
