/*
 * Re-exposes the shared Theme2 instance under two more names and computes the panel background.
 * That background is the palette's primary background when the dark theme defines it, and
 * otherwise the default display's system widget background.
 */
package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The active UI theme under the name the window code uses: {@link #INSTANCE} is the {@link Theme2}
 * in use, and {@link #getCurrentTheme()} its background colour for panels.
 */
public final class ThemeManager {

    public static final Theme2 INSTANCE = Theme2.INSTANCE;
    public static final Theme2 current = Theme2.INSTANCE;

    private ThemeManager() {
    }

    /** The active theme's panel background (the platform's widget background in the light theme). */
    public static Color getCurrentTheme() {
        return Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }
}
