/*
 * Caches Color objects in a static map keyed by RGB, so equal RGB values always return the same
 * instance.
 */
package app.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared colors by RGB value. SWT colors made from RGB values need no disposal, the cache only
 * saves allocations.
 */
public final class ColorFactory {

    private static final Map<RGB, Color> COLORS = new HashMap<>();

    private ColorFactory() {
    }

    public static synchronized Color rgb(int red, int green, int blue) {
        return get(new RGB(red, green, blue));
    }

    public static synchronized Color get(RGB rgb) {
        // A null RGB gives null. Because access is synchronized, two concurrent callers never
        // create two colours for the same RGB.
        return rgb == null ? null : COLORS.computeIfAbsent(rgb, Color::new);
    }
}
