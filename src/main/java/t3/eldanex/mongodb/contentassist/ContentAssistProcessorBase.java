/*
 * Supplies the common answers of an IContentAssistProcessor, so subclasses only implement
 * computeCompletionProposals. It offers no context information, keeps an auto-activation switch
 * that decides whether trigger characters are reported, and stores an error message that
 * subclasses set. The offset supplier is never null after construction, so subclasses can call it
 * without checking.
 */
package t3.eldanex.mongodb.contentassist;

import java.util.function.Supplier;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * Base of the editors' content assist processors. With auto activation on, typing '.', '$' or a
 * quote opens the proposals; the offset supplier gives the offset of the query text within the
 * editor text (0 when the editor holds just the query).
 */
public abstract class ContentAssistProcessorBase implements IContentAssistProcessor {

    private static final char[] AUTO_ACTIVATION_CHARS = {'.', '$', '"', '\''};

    protected final Supplier<Integer> offsetSupplier;
    private boolean autoActivation;
    private String errorMessage;

    protected ContentAssistProcessorBase(boolean autoActivation, Supplier<Integer> offsetSupplier) {
        this.autoActivation = autoActivation;
        // A null supplier becomes one that always answers 0.
        this.offsetSupplier = offsetSupplier == null ? () -> 0 : offsetSupplier;
    }

    /** Turns opening the proposals on typing on or off. */
    public void setAutoActivation(boolean autoActivation) {
        this.autoActivation = autoActivation;
    }

    public boolean isAutoActivation() {
        return autoActivation;
    }

    @Override
    public abstract ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset);

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        // An empty array rather than null, so callers can iterate the result without checking.
        return new IContextInformation[0];
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Returns a clone so callers can't change the shared array. Null tells the framework there
        // are no trigger characters, which turns auto activation off.
        return autoActivation ? AUTO_ACTIVATION_CHARS.clone() : null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String message) {
        // The message stays until a subclass sets another one, or null to clear it.
        this.errorMessage = message;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }
}
