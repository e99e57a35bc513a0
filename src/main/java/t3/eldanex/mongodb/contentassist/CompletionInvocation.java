/*
 * Snapshots the editor at the moment completion is requested: the whole widget text, the query
 * offset from the processor's offset supplier, and the caret. From these it builds a
 * CompletionRequest key. Later checks compare that snapshot with the processor's latest pending
 * request and with the live widget, so background results are shown only if nothing changed in the
 * meantime. showProposals then runs the viewer's content assist operation again.
 */
package t3.eldanex.mongodb.contentassist;

import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;

/**
 * One request for proposals of an {@link AsyncCompletionProcessor}: the editor text and offsets at
 * the time of the request, and the way to show the proposals once they are computed.
 */
final class CompletionInvocation {

    final AsyncCompletionProcessor processor;
    final ITextViewer viewer;
    final String text;
    final int offset;
    final int caretOffset;
    final CompletionRequest key;

    CompletionInvocation(AsyncCompletionProcessor processor, ITextViewer viewer, int caretOffset) {
        this.processor = processor;
        this.viewer = viewer;
        this.text = viewer.getTextWidget().getText();
        Integer base = processor.offsetSupplier.get();
        // A null from the supplier counts as offset 0, the same as an editor that holds only the
        // query.
        this.offset = base == null ? 0 : base;
        this.caretOffset = caretOffset;
        // The key combines all three snapshot values; isPending compares it with the processor's
        // pendingRequest.
        this.key = new CompletionRequest(offset, caretOffset, text);
    }

    /** Cached proposals are shown only while the caret and text are still those of the request. */
    boolean acceptsCachedProposals() {
        return isCurrent();
    }

    /** True while this is the latest request of the processor. */
    boolean isPending() {
        // Once the processor records a newer request, this one stops being pending even if the
        // text is unchanged.
        return key.equals(processor.pendingRequest);
    }

    /** The proposals can be shown when the request is still the latest and the editor unchanged. */
    boolean canShowProposals() {
        return isPending() && isCurrent();
    }

    private boolean isCurrent() {
        StyledText widget = viewer.getTextWidget();
        // A missing or disposed widget counts as changed. Any edit of the text, or any caret move,
        // makes the snapshot stale.
        return widget != null && !widget.isDisposed() && widget.getText().equals(text)
                && widget.getCaretOffset() == caretOffset;
    }

    /** Opens the proposal list again; the processor then answers from its cache. */
    void showProposals() {
        // Only viewers that implement ITextOperationTarget and currently allow content assist can
        // open the list again; otherwise the call does nothing.
        if (viewer instanceof ITextOperationTarget target
                && target.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS)) {
            target.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
        }
    }
}
