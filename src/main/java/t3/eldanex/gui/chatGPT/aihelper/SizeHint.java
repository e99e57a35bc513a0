/*
 * Immutable holder of a line count for the chat input's height; nothing here checks the value's
 * range.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * How tall the chat input is, in lines of text.
 */
final class SizeHint {
    private final int lineCount;

    SizeHint(int lineCount) {
        this.lineCount = lineCount;
    }

    int getLineCount() {
        return lineCount;
    }
}
