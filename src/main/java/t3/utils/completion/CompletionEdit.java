package t3.utils.completion;

/**
 * How a completion proposal is inserted: the text, and the shifts of the replaced region's start
 * and of the caret (see {@link CompletionProposal}).
 */
public class CompletionEdit {

    private final String text;
    private final int offset;
    private final int length;

    public CompletionEdit(String text, int offset, int length) {
        this.text = text;
        this.offset = offset;
        this.length = length;
    }

    public String getText() {
        return text;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
