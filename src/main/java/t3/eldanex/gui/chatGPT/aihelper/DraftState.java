/*
 * Holds a draft question and its caret offset. A null text becomes empty, while the offset is
 * stored as given, without checking it against the text length.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * A question being written: its text and where the caret was.
 */
final class DraftState {
    private final String text;
    private final int caretOffset;

    DraftState(String text, int caretOffset) {
        this.text = text == null ? "" : text;
        this.caretOffset = caretOffset;
    }

    String getText() {
        return text;
    }

    int getCaretOffset() {
        return caretOffset;
    }
}
