/*
 * Computes editor completion proposals off the UI thread by handing each request to a synchronous
 * delegate on one background worker shared by all instances, then shows the result later through
 * the UI thread. computeCompletionProposals returns without blocking: it returns cached proposals
 * for an equal request key, or an empty array after queuing new work. computeProposals runs on the
 * worker. It drops results for interrupted or no-longer-pending requests, stores non-empty ones in
 * cachedResult and schedules showCachedProposals. pendingRequest, cachedResult and pendingFuture
 * are shared between the UI thread and the worker, so they are volatile.
 */
package t3.eldanex.mongodb.contentassist;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.custom.StyledText;
import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import t3.utils.swt.SwtUtils;

public class AsyncCompletionProcessor extends ContentAssistProcessorBase {

    private static final ICompletionProposal[] EMPTY_PROPOSALS = new ICompletionProposal[0];

    /**
     * A single-thread executor shared by every instance, so computations run one at a time in
     * submission order, and a cancelled task still waiting in the queue never starts.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        NamedThread thread = new NamedThread(r, "content-assist");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    });

    private CompletionProcessorBase delegate;

    volatile CompletionRequest pendingRequest;
    private volatile CachedProposals cachedResult;
    private volatile Future<?> pendingFuture;

    /**
     * Constructs a new completion processor.
     *
     * @param delegate the synchronous completion processor delegate to use
     * @param autoAssistCompletion <code>true</code> if completion proposals
     *     should be automatically computed on typing
     */
    public AsyncCompletionProcessor(CompletionProcessorBase delegate,
                                    boolean autoAssistCompletion) {
        // Without an explicit supplier, the supplier always returns 0.
        this(delegate, autoAssistCompletion, () -> 0);
    }

    /**
     * Constructs a new completion processor.
     *
     * @param delegate the synchronous completion processor delegate to use
     * @param autoAssistCompletion <code>true</code> if completion proposals
     *     should be automatically computed on typing
     * @param offsetSupplier supplies the offset passed to the delegate
     */
    public AsyncCompletionProcessor(CompletionProcessorBase delegate,
                                    boolean autoAssistCompletion, Supplier<Integer> offsetSupplier) {
        super(autoAssistCompletion, offsetSupplier);
        this.delegate = delegate;
    }

    /**
     * Cancels a pending computation if any.
     */
    public void cancelPending() {
        // The volatile field is read once, so the null check and the cancel act on the same
        // Future. cancel(true) interrupts a task that is already running, and computeProposals
        // checks that interrupt before it publishes anything.
        Future<?> pending = pendingFuture;
        if (pending != null) {
            pending.cancel(true);
        }
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
                                                            int offset) {
        StyledText styledText = viewer.getTextWidget();
        // A disposed text widget yields no proposals and queues no work.
        if (SwtUtils.isDisposed(styledText)
        ) {
            return EMPTY_PROPOSALS;
        }
        CompletionInvocation request = new CompletionInvocation(this, viewer,
                offset);
        // Read once into a local because the worker may replace cachedResult at the same time.
        CachedProposals cached = this.cachedResult;
        // a cached result still valid in the current context may be displayed
        if (cached != null && cached.key.equals(request.key)) {
            // An equal key never starts a new computation, even when acceptsCachedProposals
            // rejects the cache and an empty array comes back.
            return request.acceptsCachedProposals() ? cached.proposals : EMPTY_PROPOSALS;
        }
        // pendingRequest already names this request before the task is submitted, so it is set
        // when the worker runs.
        this.pendingRequest = request.key;
        // issue a new completion proposal computation
        cancelPending();
        this.pendingFuture = EXECUTOR
                .submit(() -> computeProposals(request));
        // Proposals for this request arrive later through cachedResult, not through this return
        // value.
        return EMPTY_PROPOSALS;
    }

    private void computeProposals(CompletionInvocation request) {
        ICompletionProposal[] proposals = EMPTY_PROPOSALS;
        try {
            // A delegate failure is logged and treated as no proposals.
            proposals = this.delegate.computeProposals(request.text,
                    request.offset, request.caretOffset);
        } catch (Exception x) {
            Logger.error(x, "Failed to compute completion proposals");
        }
        // Results of a cancelled task, or of a request that is no longer pending, are dropped
        // without touching the cache.
        if (Thread.currentThread().isInterrupted()
                || !request.isPending()
        ) {
            return;
        }
        // Empty results are not cached, so the next invocation with the same key computes again.
        if (proposals.length == 0) {
            return;
        }
        // The cache is written before the UI callback is queued, so any later
        // computeCompletionProposals call with an equal key finds these proposals.
        this.cachedResult = new CachedProposals(request.key,
                proposals);
        SwtUtils
                .asyncExec(() -> showCachedProposals(request));
    }

    private void showCachedProposals(CompletionInvocation request) {
        // Runs on the UI thread; canShowProposals can veto showing the stored proposals.
        if (!request.canShowProposals()) {
            return;
        }
        request.showProposals();
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer,
                                                           int offset) {
        IContextInformation[] info = new IContextInformation[0];
        try {
            // The supplier's value is passed as the delegate's offset and the viewer offset as its
            // caret offset. A null from the supplier fails unboxing and is caught below like any
            // delegate error, giving an empty array.
            int repeatCount = (Integer) offsetSupplier.get();
            String text = viewer.getTextWidget().getText();
            info = this.delegate.computeContextInformation(text,
                    repeatCount, offset);
        } catch (Exception x) {
            Logger.error(x, "Failed to compute context informations");
        }
        return info;
    }

    public void setDelegate(
            CompletionProcessorBase delegate) {
        this.delegate = delegate;
    }
}
