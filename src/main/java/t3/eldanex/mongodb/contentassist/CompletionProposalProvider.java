package t3.eldanex.mongodb.contentassist;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Computes the completion proposals for a caret position of a text, synchronously.
 */
public interface CompletionProposalProvider {

    /**
     * @param text the editor text
     * @param offset the offset of the query text within the editor text
     * @param caretOffset the caret offset in the editor text
     */
    ICompletionProposal[] computeProposals(String text, int offset, int caretOffset);
}
