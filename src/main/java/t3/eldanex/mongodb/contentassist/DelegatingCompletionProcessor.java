package t3.eldanex.mongodb.contentassist;

import java.util.function.Supplier;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.pmw.tinylog.Logger;

/**
 * Synchronous processor: proposals are computed on the calling thread for every invocation, with
 * no caching.
 */
public class DelegatingCompletionProcessor extends ContentAssistProcessorBase {

    private final CompletionProposalProvider delegate;

    /**
     * Constructs a new completion processor.
     *
     * @param delegate the synchronous completion processor delegate to use
     * @param autoAssistCompletion <code>true</code> if completion proposals
     *     should be automatically computed on typing
     */
    public DelegatingCompletionProcessor(CompletionProposalProvider delegate,
                                         boolean autoAssistCompletion) {
        this(delegate, autoAssistCompletion, () -> 0);
    }

    /**
     * Constructs a new completion processor.
     *
     * @param delegate the synchronous completion processor to delegate to.
     * @param autoAssistCompletion <code>true</code> if completion proposals should be
     *          automatically computed on typing
     * @param offsetSupplier supplies the offset passed to the delegate
     */
    public DelegatingCompletionProcessor(CompletionProposalProvider delegate,
                                         boolean autoAssistCompletion, Supplier<Integer> offsetSupplier) {
        super(autoAssistCompletion, offsetSupplier);
        this.delegate = delegate;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        ICompletionProposal[] proposals = new ICompletionProposal[0];
        try {
            // The supplier's value goes in the delegate's offset argument and the viewer offset
            // goes in caretOffset. A null supplier value fails the unboxing; like any delegate
            // exception, it is logged and an empty array is returned.
            int repeatCount = (Integer) offsetSupplier.get();
            String text = viewer.getTextWidget().getText();
            proposals = this.delegate.computeProposals(text, repeatCount,
                    offset);
        } catch (Exception x) {
            Logger.error(x, "Failed to compute completion proposals");
        }
        return proposals;
    }
}
