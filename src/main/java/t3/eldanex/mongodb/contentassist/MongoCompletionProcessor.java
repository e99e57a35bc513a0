/*
 * A completion processor for one collection's query clause. It wraps the user's text into a
 * db.getCollection(...).find(...) call so the clause provider receives a complete shell
 * expression.
 */
package t3.eldanex.mongodb.contentassist;

import java.util.Arrays;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import t3.utils.shell.script.completion.ClauseCompletionProvider;
import t3.utils.completion.MongoCompletionProvider;
import t3.utils.completion.QueryClauseType;

public class MongoCompletionProcessor extends CompletionProcessorBase {

    private final String collection;

    private MongoCompletionProcessor(
            MongoCompletionProvider provider,
            ClauseCompletionProvider session) {
        super(provider, session);
        collection = provider.getCollectionName();
    }

    public static MongoCompletionProcessor create(
            MongoCompletionProvider provider, QueryClauseType clauseType) {
        return new MongoCompletionProcessor(
                provider,
                ClauseCompletionProvider.create(clauseType));
    }

    @Override
    public ICompletionProposal[] computeProposals(String text, int offset, int caretOffset) {
        // Example: for collection users, text {a:1}, offset 0 and caret 3, the provider gets
        // db.getCollection("users").find({a:1}) with caret 34. The 31-character prefix shifts the
        // caret, giving 31 + 3 - 0.
        String prefix = "db.getCollection(\"" + collection + "\").find(";
        String suffix = text + ")";
        return Arrays.stream(computeProposalsFor(
                prefix, suffix, offset, caretOffset, true))
                .toArray(size -> new ICompletionProposal[size]);
    }
}
