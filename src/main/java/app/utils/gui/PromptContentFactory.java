package app.utils.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colour cache: hands out one SWT Color per RGB and device, disposed together with the device's Display.
 */
public final class PromptContentFactory {

    private static final Map<Device, Map<RGB, Color>> colors = new HashMap<>();

    private PromptContentFactory() {
    }

    /** Cached colour of the current display. */
    public static Color getColor(RGB rgb) {
        return getColor(currentDisplay(), rgb);
    }

    /** Cached colour of the current display. */
    public static Color getColor(int red, int green, int blue) {
        return getColor(new RGB(red, green, blue));
    }

    /** Same as {@link #getColor(int, int, int)}. */
    public static Color rgb(int red, int green, int blue) {
        return getColor(red, green, blue);
    }

    /**
     * One colour blending all the given colours (the mean of their components), cached on the device;
     * null when the list holds no colour. Entries that are not colours are ignored.
     */
    public static Color createGradient(Device device, List<?> colorList) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 0;
        for (Object o : colorList) {
            if (o instanceof Color c && !c.isDisposed()) {
                red += c.getRed();
                green += c.getGreen();
                blue += c.getBlue();
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        return getColor(device, new RGB(red / count, green / count, blue / count));
    }

    /** Cached colour of the given device. */
    public static synchronized Color getColor(Device device, RGB rgb) {
        Map<RGB, Color> byRgb = colors.get(device);
        if (byRgb == null) {
            byRgb = new HashMap<>();
            colors.put(device, byRgb);
            if (device instanceof Display display) {
                display.disposeExec(() -> disposeAll(display));
            }
        }
        Color color = byRgb.get(rgb);
        if (color == null || color.isDisposed()) {
            color = new Color(device, rgb);
            byRgb.put(rgb, color);
        }
        return color;
    }

    private static synchronized void disposeAll(Device device) {
        Map<RGB, Color> byRgb = colors.remove(device);
        if (byRgb != null) {
            byRgb.values().forEach(Color::dispose);
        }
    }

    private static Display currentDisplay() {
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }
}
