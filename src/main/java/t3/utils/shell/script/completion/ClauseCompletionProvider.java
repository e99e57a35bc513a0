/*
 * Narrows the base provider's find() completions to one query-bar clause. create maps a null
 * clause to Find. getCompletionProposals asks the base class first; for any other clause it keeps
 * only proposals that are neither of type "operator" nor global. It then rebuilds the list with
 * the same prefix, name, cursor flag and offset.
 */
package t3.utils.shell.script.completion;

import java.util.List;
import java.util.stream.Collectors;

import t3.utils.completion.CompletionList;
import t3.utils.completion.CompletionProposal;
import t3.utils.completion.MongoCompletionProvider2;
import t3.utils.completion.QueryClauseType;

/**
 * Completes one clause of a find query typed in a query bar (filter, projection or sort). The
 * clause is completed as the argument of a find() call; projections and sorts take field names
 * only, so query operators are offered for the filter alone.
 */
public class ClauseCompletionProvider extends MongoCompletionProvider2 {

    private final QueryClauseType clauseType;

    private ClauseCompletionProvider(QueryClauseType clauseType) {
        this.clauseType = clauseType;
    }

    public static ClauseCompletionProvider create(QueryClauseType clauseType) {
        // Null becomes Find, so by default the filter clause, which keeps all proposals, is used.
        return new ClauseCompletionProvider(clauseType == null ? QueryClauseType.Find : clauseType);
    }

    public QueryClauseType getClauseType() {
        return clauseType;
    }

    @Override
    public CompletionList getCompletionProposals(String source, int offset) {
        CompletionList list = super.getCompletionProposals(source, offset);
        // For Find, or when the base provider gives no list, the base result comes back untouched.
        if (list == null || clauseType == QueryClauseType.Find) {
            return list;
        }
        // For example, in a sort clause an operator proposal is dropped while field-name proposals
        // remain.
        List<CompletionProposal> fields = list.getProposals().stream()
                .filter(p -> !"operator".equals(p.getType()) && !p.isGlobal())
                .collect(Collectors.toList());
        return new CompletionList(list.getPrefix(), list.getName(), list.isEndsAtCursor(), list.getOffset(), fields);
    }
}
