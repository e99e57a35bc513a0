/*
 * Parse-tree node for a function declaration or expression. signature() returns its first
 * SignatureContext child, or null when it has none.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A function declaration or expression: name, signature and body.
 */
public class TreeCallbacks extends ParserRuleContext {

    public TreeCallbacks(ParserRuleContext parent) {
        super(parent, -1);
    }

    public SignatureContext signature() {
        return getRuleContext(SignatureContext.class, 0);
    }
}
