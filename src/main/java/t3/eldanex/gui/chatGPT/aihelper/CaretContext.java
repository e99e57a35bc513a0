/*
 * An immutable text and caret pair, with a check that the caret is in range before it is used.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * A text and the caret position in it, as read from the chat input when looking for an @-mention.
 */
final class CaretContext {
    final String text;
    final int caret;

    CaretContext(String text, int caret) {
        this.text = text;
        this.caret = caret;
    }

    /** True when there is text and the caret lies within it (the end included). */
    boolean isValid() {
        // A caret equal to the text length is allowed, so "@ab" with caret 3 is valid, while caret
        // 4 or -1 is not.
        return text != null && caret >= 0 && caret <= text.length();
    }
}
