/*
 * Turns an AiHelperPrompt into one question text. It takes the dialog title, the message (text, or
 * else the brief), the exception class, and the root cause's class and message. It then adds each
 * payload entry on its own line, cutting each long value to MAX_DETAIL_LENGTH. The result is an
 * empty string when the prompt is null or has neither a message nor a throwable.
 */
package t3.utils.gui.dialogs;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the question sent to the AI helper when the user asks it to explain an error dialog;
 * empty when there is nothing to explain.
 */
public final class AiHelperPromptBuilder {

    /**
     * StringUtils.abbreviate with this width keeps strings of up to 4000 characters unchanged; a
     * longer string becomes its first 3997 characters plus "...".
     */
    private static final int MAX_DETAIL_LENGTH = 4000;

    private AiHelperPromptBuilder() {
    }

    public static String build(AiHelperPrompt prompt) {
        if (prompt == null) {
            return "";
        }
        // The full text is preferred; the brief is used only when the text is blank.
        String message = StringUtils.firstNonBlank(prompt.text(), prompt.brief());
        Throwable throwable = prompt.throwable();
        // A title or a payload on its own is not enough to build a question.
        if (StringUtils.isBlank(message) && throwable == null) {
            return "";
        }
        StringBuilder text = new StringBuilder("Explain the following error and suggest how to fix it.\n");
        if (StringUtils.isNotBlank(prompt.title())) {
            text.append("\nDialog: ").append(prompt.title().trim());
        }
        if (StringUtils.isNotBlank(message)) {
            text.append("\nMessage: ").append(StringUtils.abbreviate(message.trim(), MAX_DETAIL_LENGTH));
        }
        if (throwable != null) {
            text.append("\nException: ").append(throwable.getClass().getName());
            Throwable root = throwable;
            // Follows getCause to the innermost exception; the self-reference check stops at an
            // exception that names itself as its cause.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            // The root-cause line appears only when there is at least one cause; an exception
            // without a cause is reported by its class name alone.
            if (root != throwable) {
                text.append("\nRoot cause: ").append(root.getClass().getName());
                if (root.getMessage() != null) {
                    text.append(": ").append(StringUtils.abbreviate(root.getMessage(), MAX_DETAIL_LENGTH));
                }
            }
        }
        AiHelperPayload payload = prompt.payload();
        if (payload != null && !payload.isEmpty()) {
            text.append("\n\nContext:");
            for (Map.Entry<String, String> entry : payload.context().entrySet()) {
                // Each entry becomes a "name: value" line. Example: the entry query → "find x"
                // adds the line "query: find x".
                text.append("\n").append(entry.getKey()).append(": ")
                        .append(StringUtils.abbreviate(entry.getValue(), MAX_DETAIL_LENGTH));
            }
        }
        return text.toString();
    }
}
