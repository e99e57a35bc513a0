package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Optional;

/**
 * Parses `@collection` tokens around the caret.
 *
 * An `@`-token is recognized only when:
 * - it is at the start of the text or preceded by whitespace
 * - caret is inside the token (may be at end of name, before trailing whitespace)
 * - token ends at next whitespace or end of text
 */
public final class MentionParser {
    private MentionParser() {
    }

    public static Optional<ParsedMention> parseAt(String text, int caret) {
        return parseMention(new CaretContext(text, caret));
    }

    private static Optional<ParsedMention> parseMention(CaretContext context) {
        if (!context.isValid()) {
            return Optional.empty();
        }

        int tokenStart = findTokenStart(context);
        if (!isAtSignAt(context, tokenStart)) {
            return Optional.empty();
        }
        if (!isWordBoundary(context, tokenStart)) {
            return Optional.empty();
        }

        TokenSpan span = findTokenEnd(context, tokenStart);

        // The caret must lie within the token's span, after its '@' (a caret right before the '@' is not in it).
        if (context.caret <= tokenStart || !span.containsOffset(context.caret)) {
            return Optional.empty();
        }

        // The name runs from after '@' up to the caret, not to the token end. For "@users x" with
        // caret 3, the name is "us" and the end is 6.
        String name = context.text.substring(tokenStart + 1, context.caret);
        return Optional.of(new ParsedMention(tokenStart, span.getEnd(), name));
    }

    private static int findTokenStart(CaretContext context) {
        // Scans back from the character before the caret to the previous whitespace. Caret 0 gives
        // tokenStart 0.
        int index = context.caret - 1;
        while (index >= 0 && !Character.isWhitespace(context.text.charAt(index))) {
            index--;
        }
        return index + 1;
    }

    private static boolean isAtSignAt(CaretContext context, int tokenStart) {
        // tokenStart can equal the text length, for example when the caret sits at the end right
        // after whitespace.
        if (tokenStart >= context.text.length() || context.text.charAt(tokenStart) != '@') {
            return false;
        }
        return true;
    }

    private static boolean isWordBoundary(CaretContext context, int tokenStart) {
        if (tokenStart <= 0) {
            return true;
        }
        return Character.isWhitespace(context.text.charAt(tokenStart - 1));
    }

    private static TokenSpan findTokenEnd(CaretContext context, int tokenStart) {
        int end = tokenStart;
        while (end < context.text.length() && !Character.isWhitespace(context.text.charAt(end))) {
            end++;
        }
        return new TokenSpan(tokenStart, end);
    }
}
