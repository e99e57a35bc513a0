/*
 * Holds the global helper's frame line colour, from theme entry "smooth-border" with a grey
 * fallback.
 */
package t3.eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import app.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;

/** Styles of the global AI helper's frame. */
public final class ChatStyles {
    /** The line under the conversation bar. */
    public static final Color FRAME_COLOR = Theme.get("smooth-border", ColorUtils.rgb(200, 200, 200));

    private ChatStyles() {
    }
}
