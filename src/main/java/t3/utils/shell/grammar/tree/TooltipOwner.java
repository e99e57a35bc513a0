/*
 * Root of the parse tree, with no parent. It also keeps the script's filtered tokens and two
 * lookups from token index to call-argument and element-access nodes. A builder must call register
 * for each such node, and setTokens, before argumentsAt or indexAt can find anything. The maps are
 * filled only through register.
 */
package t3.utils.shell.grammar.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * The whole parsed script: its statements, plus an index of the call argument lists and element
 * accesses by the position of their opening token, used to find the arguments of a call named in
 * a completion chain.
 */
public class TooltipOwner extends ParserRuleContext {

    /**
     * Keyed by the token index of the node's first token. A second node that starts at the same
     * index replaces the first.
     */
    private final Map<Integer, ArgumentsContext> argumentsByStart = new HashMap<>();
    private final Map<Integer, ElementAccessContext> indexesByStart = new HashMap<>();
    /**
     * Empty until setTokens is called. The list is held as passed in, not copied.
     */
    private List<Token> tokens = List.of();

    public TooltipOwner() {
        super(null, -1);
    }

    /** The script's tokens without whitespace and comments, in order. */
    public List<Token> getTokens() {
        return tokens;
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }

    public void register(ArgumentsContext arguments) {
        // The node's start token must already be set, since its index is the key.
        argumentsByStart.put(arguments.getStart().getTokenIndex(), arguments);
    }

    public void register(ElementAccessContext index) {
        indexesByStart.put(index.getStart().getTokenIndex(), index);
    }

    /** The call arguments opened by the token at the index, or null. */
    public ArgumentsContext argumentsAt(int tokenIndex) {
        return argumentsByStart.get(tokenIndex);
    }

    /** The element access opened by the token at the index, or null. */
    public ElementAccessContext indexAt(int tokenIndex) {
        return indexesByStart.get(tokenIndex);
    }
}
