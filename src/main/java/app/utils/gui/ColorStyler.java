/*
 * Applies an optional font, text colour and background to a JFace StyledString range; any part
 * given as null keeps whatever the TextStyle already holds, so several stylers can be layered.
 */
package app.utils.gui;

import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;

/**
 * A styler that sets a font, a text colour and a background colour; null leaves that part as it is.
 */
public class ColorStyler extends Styler {

    private final Font font;
    private final Color foreground;
    private final Color background;

    public ColorStyler(Font font) {
        this(font, null, null);
    }

    public ColorStyler(Font font, Color foreground, Color background) {
        this.font = font;
        this.foreground = foreground;
        this.background = background;
    }

    @Override
    public void applyStyles(TextStyle textStyle) {
        // Only non-null parts are assigned, so a styler that sets just a foreground leaves the
        // viewer's own font and background in place.
        if (font != null) {
            textStyle.font = font;
        }
        if (foreground != null) {
            textStyle.foreground = foreground;
        }
        if (background != null) {
            textStyle.background = background;
        }
    }
}
