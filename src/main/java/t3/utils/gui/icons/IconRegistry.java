/*
 * Resolves IconKeys to SWT images. get builds candidate paths from pathsFor (themed folder, then
 * light). It loads the first path that exists on the class path through load, and otherwise
 * returns a transparent placeholder of the key's size. load and placeholder keep images in a
 * per-display cache guarded by the INSTANCE monitor. The first use of a display registers a
 * dispose hook that disposes every image cached for it. A controller must be both registered here
 * and enabled before its themed folder is used.
 */
package t3.utils.gui.icons;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Gives the SWT images of {@link IconKey}s. The art is read from the class path under
 * {@value #ICON_ROOT}&lt;theme&gt;/&lt;Key&gt;.png, the theme folder coming from the registered and enabled
 * {@link ThemeController} (light icons otherwise). Images are cached per Display and disposed with it;
 * an icon without art is a transparent placeholder of the key's size.
 */
public final class IconRegistry {

    /**
     * The single registry; its monitor guards both cache and reportedMissing.
     */
    public static final IconRegistry INSTANCE = new IconRegistry();

    /**
     * No leading slash, because ClassLoader lookups take names relative to the class-path root.
     */
    static final String ICON_ROOT = "t3/utils/Icons8/";
    static final String DEFAULT_VARIANT = "light";

    /** Loaded images by display, then by resource path (placeholders by their size). */
    private final Map<Display, Map<String, Image>> cache = new HashMap<>();
    /** Paths already reported as missing, so each is logged once. */
    private final Set<String> reportedMissing = new HashSet<>();
    /**
     * volatile so that a controller registered on another thread is seen by later lookups.
     */
    private volatile ThemeController themeController;

    private IconRegistry() {
    }

    /** Registers the icon theme; its icons are used once the controller is enabled. */
    public void register(ThemeController controller) {
        this.themeController = controller;
    }

    private String variant() {
        // Read once into a local, so the null check and both calls use the same controller.
        ThemeController controller = themeController;
        return controller != null && controller.isEnabled() ? controller.getVariant() : DEFAULT_VARIANT;
    }

    /** Image of the key for the current display (null for a null key). */
    public static Image get(IconKey key) {
        if (key == null) {
            return null;
        }
        // Existence is checked before loading, so absent themed art falls through to the light
        // file instead of load's 16x16 placeholder.
        for (String path : pathsFor(key)) {
            if (exists(path)) {
                return load(path);
            }
        }
        // For example, a key of size 24 with no art in any folder gets a 24x24 transparent image.
        return INSTANCE.placeholder(display(), key.getSize(), key.name());
    }

    /**
     * Alias of get, as are getIcon, image and imageFor.
     */
    public static Image getImage(IconKey key) {
        return get(key);
    }

    public static Image getIcon(IconKey key) {
        return get(key);
    }

    public static Image image(IconKey key) {
        return get(key);
    }

    public static Image imageFor(IconKey key) {
        return get(key);
    }

    /**
     * Class-path resource paths where the key's art may lie, best first: the active icon theme's folder,
     * then the default folder.
     */
    public static List<String> pathsFor(IconKey key) {
        List<String> paths = new ArrayList<>(2);
        String variant = INSTANCE.variant();
        // For example, variant dark and file name F give t3/utils/Icons8/dark/F, then
        // t3/utils/Icons8/light/F; with the light variant the list has one entry.
        paths.add(ICON_ROOT + variant + "/" + key.getFileName());
        if (!DEFAULT_VARIANT.equals(variant)) {
            paths.add(ICON_ROOT + DEFAULT_VARIANT + "/" + key.getFileName());
        }
        return paths;
    }

    /**
     * Image of a class-path resource, cached for the current display; a resource that is missing or
     * unreadable gives a 16x16 transparent placeholder. Null for a null path.
     */
    public static Image load(String path) {
        if (path == null) {
            return null;
        }
        Display display = display();
        // Static code locks INSTANCE, the same monitor as the synchronized instance methods,
        // because the cache maps are plain HashMaps.
        synchronized (INSTANCE) {
            Map<String, Image> images = INSTANCE.imagesOf(display);
            Image image = images.get(path);
            // A cached image disposed elsewhere is read again and replaces the stale entry.
            if (image != null && !image.isDisposed()) {
                return image;
            }
            image = INSTANCE.read(display, path);
            if (image == null) {
                // The placeholder is cached under its size, not under the path, so a later call
                // for the same path tries to read it again.
                return INSTANCE.placeholder(display, 16, path);
            }
            images.put(path, image);
            return image;
        }
    }

    private Image read(Display display, String path) {
        // try-with-resources closes the stream; a null stream means the resource is absent.
        try (InputStream in = IconRegistry.class.getClassLoader().getResourceAsStream(stripSlash(path))) {
            if (in != null) {
                return new Image(display, new ImageData(in));
            }
        } catch (IOException | SWTException e) {
            // Read failures are logged on every attempt, while absent resources below are logged
            // only once.
            Logger.warn(e, "Unable to read icon {}", path);
            return null;
        }
        // Set.add returns false for a path already reported, which keeps the debug log to one line
        // per path.
        if (reportedMissing.add(path)) {
            Logger.debug("Icon {} not found, using a blank placeholder", path);
        }
        return null;
    }

    private synchronized Image placeholder(Display display, int size, String name) {
        // Key names share this set with paths, so each name is also logged only once.
        if (reportedMissing.add(name)) {
            Logger.debug("No art for icon {}, using a blank {}x{} placeholder", name, size, size);
        }
        Map<String, Image> images = imagesOf(display);
        String cacheKey = "placeholder:" + size;
        Image image = images.get(cacheKey);
        if (image == null || image.isDisposed()) {
            // 24-bit direct pixels with red, green and blue masks; alphaData has one byte per
            // pixel, for example 256 zero bytes for size 16.
            ImageData data = new ImageData(size, size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            data.alphaData = new byte[size * size]; // fully transparent
            image = new Image(display, data);
            images.put(cacheKey, image);
        }
        return image;
    }

    private Map<String, Image> imagesOf(Display display) {
        // The dispose hook is registered only when a display's map is first created, so it runs
        // once per display.
        return cache.computeIfAbsent(display, d -> {
            d.disposeExec(() -> disposeAll(d));
            return new HashMap<>();
        });
    }

    private synchronized void disposeAll(Display display) {
        // The map is removed before disposal, so a later lookup for this display would start a
        // fresh map; every cached image, placeholders included, is disposed.
        Map<String, Image> images = cache.remove(display);
        if (images != null) {
            images.values().forEach(Image::dispose);
        }
    }

    private static boolean exists(String path) {
        return IconRegistry.class.getClassLoader().getResource(stripSlash(path)) != null;
    }

    private static String stripSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static Display display() {
        Display display = Display.getCurrent();
        // Falls back to the default display when the calling thread has none; a disposed display
        // raises an SWTException through SWT.error.
        if (display == null) {
            display = Display.getDefault();
        }
        if (display.isDisposed()) {
            SWT.error(SWT.ERROR_DEVICE_DISPOSED);
        }
        return display;
    }
}
