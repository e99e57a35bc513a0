package t3.utils.completion;

import java.util.List;

/**
 * The completion proposals for one caret position, with the part of the name typed before the
 * caret (the prefix the proposals replace) and the whole name at the caret.
 */
public class CompletionList {

    private final String prefix;
    private final String name;
    private final boolean endsAtCursor;
    private final int offset;
    private final List<CompletionProposal> proposals;

    public CompletionList(String prefix, String name, boolean endsAtCursor, int offset, List<CompletionProposal> proposals) {
        this.prefix = prefix == null ? "" : prefix;
        this.name = name == null ? "" : name;
        this.endsAtCursor = endsAtCursor;
        this.offset = offset;
        this.proposals = proposals;
    }

    /** The part of the name typed before the caret. */
    public String getPrefix() {
        return prefix;
    }

    /** The whole name at the caret (it may go on after the caret). */
    public String getName() {
        return name;
    }

    /** True when the name ends at the caret. */
    public boolean isEndsAtCursor() {
        return endsAtCursor;
    }

    /** The caret offset in the completed text. */
    public int getOffset() {
        return offset;
    }

    public List<CompletionProposal> getProposals() {
        return proposals;
    }
}
