/*
 * Supplies theme-aware colours by asking Theme.getColor for a named alias together with a
 * fallback, which is either a platform system colour or an RGB built by rgb.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;

/**
 * Shared colours: RGB defaults for theme lookups, and the themed colours of toolbars and drop
 * targets.
 */
public final class Colors {

    private Colors() {
    }

    /** A default for {@code Theme.getColor(alias, default)}. */
    public static RGB rgb(int red, int green, int blue) {
        // Builds a new RGB on each call; an RGB holds no SWT resource, so nothing needs disposing.
        return new RGB(red, green, blue);
    }

    /** Text colour of toolbars and other chrome. */
    public static Color foreground() {
        // Falls back to the platform's widget foreground colour.
        return Theme.getColor("foreground", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
    }

    /** Background of a drop target while something is dragged over it. */
    public static Color getDropBackground() {
        return Theme.getColor("drop-target-background", rgb(220, 235, 252));
    }

    /** Text colour of a drop target while something is dragged over it. */
    public static Color getDropForeground() {
        return Theme.getColor("drop-target-foreground", rgb(30, 30, 30));
    }
}
