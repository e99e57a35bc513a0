package t3.eldanex.gui.chatGPT.aihelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides what resetting the chat input does: an empty input without focus shows its placeholder again, a
 * focused empty one is cleared, and text the user typed is kept.
 */
final class PromptContentFactory {
    private PromptContentFactory() {
    }

    static InputAction resolveAction(String text, boolean focused) {
        if (StringUtils.isNotBlank(text)) {
            return InputAction.KEEP_TEXT;
        }
        return focused ? InputAction.CLEAR_ACTIVE_TEXT : InputAction.RESET_PLACEHOLDER;
    }
}
