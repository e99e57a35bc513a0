/*
 * Static helpers that tidy a title with format and then shorten it with StringUtils.abbreviate to
 * 60 or 40 characters, ending in an ellipsis character.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversation titles: derived from the first question, tidied for display, and shortened for dialogs.
 */
final class TitleFormatter {
    static final String UNTITLED = "Untitled Conversation";
    /** Longest title kept when one is derived from a question. */
    static final int MAX_TITLE_LENGTH = 60;
    /** Longest title quoted in a confirmation message. */
    static final int MAX_ABBREVIATED_LENGTH = 40;

    private TitleFormatter() {
    }

    /** A title for a conversation from its first question: one line, at most 60 characters. */
    static String formatTitle(String firstUserText) {
        String text = format(firstUserText);
        // The ellipsis counts toward the limit: a 70-character question keeps its first 59
        // characters plus the ellipsis.
        return StringUtils.abbreviate(text, "\u2026", MAX_TITLE_LENGTH);
    }

    /** The title on a single line with runs of white space collapsed; "Untitled Conversation" when blank. */
    static String format(String title) {
        if (StringUtils.isBlank(title)) {
            return UNTITLED;
        }
        // Any run of white space, line breaks included, becomes one space: "  How\n many  rows? "
        // gives "How many rows?".
        return title.strip().replaceAll("\\s+", " ");
    }

    /** The title shortened to 40 characters with an ellipsis, for quoting it in a message. */
    static String abbreviate(String title) {
        // A blank title gives "Untitled Conversation", which fits within 40 characters and is
        // returned whole.
        return StringUtils.abbreviate(format(title), "\u2026", MAX_ABBREVIATED_LENGTH);
    }
}
