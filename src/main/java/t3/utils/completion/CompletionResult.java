package t3.utils.completion;

import java.util.List;

/**
 * What the parser found at the caret: the proposals it computed, the typed prefix, the token and
 * chain link at the caret, and whether TypeScript proposals apply there too.
 */
public class CompletionResult {

    final boolean includeTypeScript;
    final String prefix;
    final CompletionToken token;
    final ParseNode node;
    final List<CompletionProposal> proposals;

    public CompletionResult(boolean includeTypeScript, String prefix, CompletionToken token, ParseNode node,
                            List<CompletionProposal> proposals) {
        this.includeTypeScript = includeTypeScript;
        this.prefix = prefix;
        this.token = token;
        this.node = node;
        this.proposals = proposals;
    }

    public boolean isIncludeTypeScript() {
        return includeTypeScript;
    }

    public String getPrefix() {
        return prefix;
    }

    public ParseNode getNode() {
        return node;
    }

    public List<CompletionProposal> getProposals() {
        return proposals;
    }
}
