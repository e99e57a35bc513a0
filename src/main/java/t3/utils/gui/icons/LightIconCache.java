/*
 * Looks up the key's art in the light folder directly, ignoring the active theme. When that file
 * is absent, it falls back to IconRegistry.get, which tries the themed art, then light, then a
 * placeholder.
 */
package t3.utils.gui.icons;

import org.eclipse.swt.graphics.Image;

/**
 * Gives the light variant of icons whatever theme is active, for toolbars drawn on a dark
 * background of their own.
 */
public class LightIconCache {

    /** Image of the key from the light icon folder, or the themed image when there is no light art. */
    public Image get(IconKey key) {
        if (key == null) {
            return null;
        }
        String path = IconRegistry.ICON_ROOT + IconRegistry.DEFAULT_VARIANT + "/" + key.getFileName();
        // The path has no leading slash, so it can go straight to the class loader.
        if (IconRegistry.class.getClassLoader().getResource(path) == null) {
            return IconRegistry.get(key);
        }
        return IconRegistry.load(path);
    }
}
