/*
 * Gives the colour editors use for invalid input, looked up in the theme under the key
 * error-background together with a fixed RGB value.
 */
package app.utils.gui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.theming.Theme;

/** Colours with a meaning shared by several editors. */
public final class GuiColors {

    private GuiColors() {
    }

    /** Background of an input whose value is invalid. */
    public static Color getErrorColor() {
        return Theme.getColor("error-background", new RGB(255, 214, 214));
    }
}
