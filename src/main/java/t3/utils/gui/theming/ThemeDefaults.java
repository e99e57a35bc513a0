/*
 * Gives the sidebar background: the palette's primary background in the dark theme, and otherwise
 * the default display's system widget background.
 */
package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/** The background the sidebar's sections and their headers take in the active theme. */
public final class ThemeDefaults {

    private ThemeDefaults() {
    }

    public static Color defaultBackground() {
        return Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }
}
