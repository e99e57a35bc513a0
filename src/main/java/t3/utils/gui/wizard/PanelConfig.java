package t3.utils.gui.wizard;

import org.eclipse.swt.graphics.Image;

/**
 * How a dialog panel presents itself: the image shown beside its title (none by default).
 */
public interface PanelConfig {

    /**
     * The image for the panel's title area, or null for none.
     */
    Image getImage();
}
