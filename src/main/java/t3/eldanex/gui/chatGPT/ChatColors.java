/*
 * Holds the conversation's bubble and code-text colours, each read from a theme entry with a light
 * fallback colour passed alongside.
 */
package t3.eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import app.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;

/** Colours of the AI helper's conversation. */
public final class ChatColors {
    /** Background of question bubbles and code boxes. */
    public static final Color BUBBLE_BACKGROUND = Theme.get("secondary-background", ColorUtils.rgb(240, 242, 245));
    /** Text of code in answers. */
    public static final Color CODE_TEXT = Theme.get("text", ColorUtils.rgb(33, 37, 41));

    private ChatColors() {
    }
}
