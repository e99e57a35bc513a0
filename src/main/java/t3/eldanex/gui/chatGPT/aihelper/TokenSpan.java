/*
 * Immutable pair of offsets into the chat input text.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The character range [start, end) of one token in the chat input.
 */
final class TokenSpan {
    private final int start;
    private final int end;

    TokenSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    /** Whether the offset lies in the token, its end included (a caret right after the token counts). */
    boolean containsOffset(int offset) {
        // For start 4 and end 9, offsets 4 through 9 match and 10 does not.
        return offset >= start && offset <= end;
    }
}
