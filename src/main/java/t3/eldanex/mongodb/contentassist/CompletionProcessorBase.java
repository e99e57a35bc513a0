package t3.eldanex.mongodb.contentassist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.pmw.tinylog.Logger;

import t3.utils.connman.version.Version;
import t3.utils.completion.CompletionList;
import t3.utils.completion.MongoCompletionProvider2;
import t3.utils.completion.ShellCompletionSource;

/**
 * Wraps a completion session. dispose() sets the session to null, so every other method fails with
 * NullPointerException after disposal.
 */
public class CompletionProcessorBase extends ContextItem {

    private MongoCompletionProvider2 session;

    public CompletionProcessorBase(ShellCompletionSource connection,
                                   MongoCompletionProvider2 session) {
        this.session = session;
        this.session.setSchema(connection);
    }

    /**
     * Releases all resources related with this completion processor.
     */
    public void dispose() {
        if (this.session != null) {
            this.session.dispose();
            this.session = null;
        }
    }

    /**
     * Returns the underlying callback implementation.
     *
     * @return the callback implementation
     */
    public Version getCallbacks() {
        return session.getConnectionFilter();
    }

    public void setCallbacks(Version callbacks) {
        session.setConnectionFilter(callbacks);
    }

    public void setConnection(
            ShellCompletionSource connection) {
        session.setSchema(connection);
    }

    public ShellCompletionSource getConnection() {
        return session.getSchema();
    }

    /**
     * Computes completion proposals possible at the caret.
     *
     * @param text the text
     * @param offset the Mongo query offset
     * @param caretOffset the current cursor offset
     * @return an array of completion proposals for the caret position
     */
    public ICompletionProposal[] computeProposals(String text, int offset, int caretOffset) {
        // Treats the input as corrupted by default.
        return computeProposals(text, offset, caretOffset, true);
    }

    /**
     * Computes completion proposals possible at the caret.
     *
     * @param text the text
     * @param offset the Mongo query offset
     * @param caretOffset the current cursor offset
     * @param corruptedInput flag indicating corrupted input
     * @return an array of completion proposals for the caret position
     */
    public ICompletionProposal[] computeProposals(String text, int offset, int caretOffset, boolean corruptedInput) {
        // No prefix, so the text is used as it stands from offset onward.
        return computeProposalsFor("", text, offset, caretOffset, corruptedInput);
    }

    /**
     * Computes completion proposals possible at the caret.
     *
     * @param prefix the query method prefix
     * @param suffix the query method suffix where method parameter will be added
     * @param offset the Mongo query offset
     * @param caretOffset the current cursor offset
     * @param corruptedInput flag indicating corrupted input
     * @return an array of completion proposals for the caret position
     */
    protected ICompletionProposal[] computeProposalsFor(String prefix, String suffix, int offset, int caretOffset,
                                                        boolean corruptedInput) {
        final long start = System.currentTimeMillis();

        List<ICompletionProposal> proposalList = new ArrayList<ICompletionProposal>();
        // Only the text from offset onward is used, and the caret is shifted into the combined
        // string. With a prefix of length 30, offset 5 and caretOffset 12, the caret lands at 30 +
        // 12 - 5 = 37. Requires 0 <= offset <= suffix.length(), otherwise substring throws.
        CompletionList result = session.getCompletionProposals(
                prefix + suffix.substring(offset), prefix.length() + caretOffset - offset);
        // A null result gives an empty array.
        if (result != null) {
            proposalList.addAll(createProposals(
                    result, offset, prefix.length(), corruptedInput));
            proposalList.sort(getProposalComparator());
        }

        // Logged at info level on every call.
        Logger.info(
                "computeCompletionProposals() took " + (System.currentTimeMillis() - start) + "ms");
        return proposalList.toArray(new ICompletionProposal[proposalList.size()]);
    }

    /**
     * Computes context information for the given position.
     *
     * @param text the text
     * @param offset the Mongo query offset
     * @param caretOffset the current cursor offset
     * @return an array of context info for the given position.
     */
    public IContextInformation[] computeContextInformation(String text, int offset, int caretOffset) {
        // currently context info is not supported
        return new IContextInformation[0];
    }
}
