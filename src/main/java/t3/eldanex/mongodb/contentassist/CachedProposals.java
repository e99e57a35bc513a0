/*
 * Holds a completion request together with the proposals computed for it. Both fields are final
 * and set once by the constructor; the array is stored as given, not copied.
 */
package t3.eldanex.mongodb.contentassist;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposals computed in the background for one request, kept until the request changes.
 */
final class CachedProposals {

    final CompletionRequest key;
    final ICompletionProposal[] proposals;

    CachedProposals(CompletionRequest key, ICompletionProposal[] proposals) {
        this.key = key;
        this.proposals = proposals;
    }
}
