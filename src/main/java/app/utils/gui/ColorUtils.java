/*
 * Caches SWT Colors on the default display, keyed by RGB value, so repeated requests share one
 * Color. It also derives dimmed variants by shifting all three channels towards mid grey, clamping
 * the result to 0-255.
 */
package app.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** Shared colours by RGB value, created once per value and kept for the life of the display. */
public final class ColorUtils {
    /**
     * Entries are only added or replaced, never removed; access goes through the synchronized rgb,
     * which guards it with the class lock.
     */
    private static final Map<RGB, Color> COLORS = new HashMap<>();

    private ColorUtils() {
    }

    /** The colour with these channels (0-255). */
    public static synchronized Color rgb(int red, int green, int blue) {
        RGB rgb = new RGB(red, green, blue);
        Color color = COLORS.get(rgb);
        // A cached Color that has been disposed is replaced by a new one under the same key.
        if (color == null || color.isDisposed()) {
            color = new Color(Display.getDefault(), rgb);
            COLORS.put(rgb, color);
        }
        return color;
    }

    /** Like {@link #rgb}, with each channel clamped to 0-255 first. */
    public static Color rgbSafe(int red, int green, int blue) {
        return rgb(clamp(red), clamp(green), clamp(blue));
    }

    /**
     * The colour moved towards the middle grey by the amount (0-255): dark text becomes lighter and light text
     * darker, which reads as dimmed on either theme.
     */
    public static Color lighten(Color color, int amount) {
        // Weighted brightness 0-255. For example, (20,20,20) gives 20, so with amount 40 the delta
        // is +40 and the result is (60,60,60); (200,200,200) gives 200 and becomes (160,160,160).
        int brightness = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
        int delta = brightness < 128 ? amount : -amount;
        return rgbSafe(color.getRed() + delta, color.getGreen() + delta, color.getBlue() + delta);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
