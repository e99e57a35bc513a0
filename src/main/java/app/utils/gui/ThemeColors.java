/*
 * Provides four static lookups, each asking Theme.getColor for a named theme colour together with
 * a second colour: a platform system colour, or for errors a fixed RGB from Colors.rgb.
 * getBackground and defaultBackground read the same key, primary-background, but pass different
 * system colours, widget versus list background. All the system colours come from
 * Display.getDefault.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;

/** Background and text colours of the active theme for panels, banners and invalid input. */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** Background of panels: the theme's primary background, else the platform's widget background. */
    public static Color getBackground() {
        return Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }

    /** Background of content areas (lists, banners): the theme's, else the platform's list background. */
    public static Color defaultBackground() {
        return Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    }

    /**
     * The text colour for content areas, paired with defaultBackground; the platform list
     * foreground is passed along with the key text.
     */
    public static Color defaultForeground() {
        return Theme.getColor("text", Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
    }

    /** Background of a field whose value is invalid. */
    public static Color errorBackground() {
        return Theme.getColor("error-background", Colors.rgb(255, 220, 220));
    }
}
