/*
 * Instance wrapper around IconRegistry.getImage, for code that needs an object to supply icons by
 * key.
 */
package t3.utils.gui.icons;

import org.eclipse.swt.graphics.Image;

/**
 * Gives the image of an icon of the current theme (shared, not to be disposed by the caller).
 */
public class IconFactory {

    public Image create(IconKey key) {
        return IconRegistry.getImage(key);
    }
}
