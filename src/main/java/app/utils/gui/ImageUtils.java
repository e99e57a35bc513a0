/*
 * Handles two things. loadImage and exists deal with class-path resources. createColorImage paints
 * solid-colour images and keeps them in a static map keyed first by display, then by the colour's
 * RGB and the size. The first swatch made for a display registers a disposeExec hook that removes
 * that display's map and disposes its images, so returned images are shared between callers and
 * owned by the cache. Both map methods synchronize on the class, since HashMap is not thread-safe.
 */
package app.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.icons.IconRegistry;

/**
 * Images from the class path and plain colour swatches (e.g. a connection's colour in a menu).
 * Swatches are cached per display and colour and disposed with the display.
 */
public final class ImageUtils {

    private static final Map<Display, Map<String, Image>> SWATCHES = new HashMap<>();

    private ImageUtils() {
    }

    /** The image of a class-path resource, cached by the icon registry. */
    public static Image loadImage(String path) {
        return IconRegistry.load(path);
    }

    /** True when the class-path resource exists. */
    public static boolean exists(String path) {
        if (path == null) {
            return false;
        }
        // ClassLoader.getResource takes names without a leading slash, unlike Class.getResource,
        // so "/icons/a.png" is looked up as "icons/a.png".
        String name = path.startsWith("/") ? path.substring(1) : path;
        return ImageUtils.class.getClassLoader().getResource(name) != null;
    }

    /** A width x height image filled with the colour. */
    public static synchronized Image createColorImage(Color color, int width, int height) {
        // A colour whose device is not a Display falls back to the default display.
        Display display = color.getDevice() instanceof Display d ? d : Display.getDefault();
        RGB rgb = color.getRGB();
        // E.g. RGB 10,20,30 at 16x16 gives the key "10,20,30:16x16"; equal colours at equal sizes
        // share one image.
        String key = rgb.red + "," + rgb.green + "," + rgb.blue + ":" + width + "x" + height;
        Map<String, Image> images = SWATCHES.computeIfAbsent(display, d -> {
            d.disposeExec(() -> disposeAll(d));
            return new HashMap<>();
        });
        Image image = images.get(key);
        // A cached image that was disposed elsewhere is painted again and replaces the stale
        // entry.
        if (image == null || image.isDisposed()) {
            image = new Image(display, width, height);
            GC gc = new GC(image);
            try {
                gc.setBackground(color);
                gc.fillRectangle(0, 0, width, height);
            } finally {
                // The GC is released even if painting throws; an undisposed GC keeps its OS
                // handle.
                gc.dispose();
            }
            images.put(key, image);
        }
        return image;
    }

    private static synchronized void disposeAll(Display display) {
        Map<String, Image> images = SWATCHES.remove(display);
        if (images != null) {
            images.values().forEach(Image::dispose);
        }
    }
}
