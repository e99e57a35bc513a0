/*
 * Holds the in-tab AI helper's border colour, read from the theme entry "smooth-border" with
 * rgb(200, 200, 200) passed as the fallback.
 */
package t3.eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import app.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;

/** Colours of the in-tab AI helper. */
public final class AiHelperColors {
    /** The line between the helper's toolbar and its conversation. */
    public static final Color BORDER = Theme.get("smooth-border", ColorUtils.rgb(200, 200, 200));

    private AiHelperColors() {
    }
}
