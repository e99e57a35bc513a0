/*
 * An immutable key for one completion request, made of its offset, caret offset and text. Equal
 * field values give equal keys, and the asynchronous processor compares these keys to decide
 * whether cached proposals still apply.
 */
package t3.eldanex.mongodb.contentassist;

import java.util.Objects;

final class CompletionRequest {

    private final int offset;
    private final int caretOffset;
    private final String text;

    CompletionRequest(int offset, int caretOffset, String text) {
        this.offset = offset;
        this.caretOffset = caretOffset;
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CompletionRequest) {
            CompletionRequest other = (CompletionRequest) obj;
            // Text is compared null-safely, so two requests with null text and equal offsets
            // match.
            return offset == other.offset && caretOffset == other.caretOffset
                    && Objects.equals(text, other.text);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(offset, caretOffset, text);
    }
}
