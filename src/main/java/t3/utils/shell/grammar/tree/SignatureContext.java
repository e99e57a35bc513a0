/*
 * Parse-tree node for a function's parameter list, with rule index -1. TreeCallbacks reaches it
 * through signature().
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A function's parenthesised parameter list.
 */
public class SignatureContext extends ParserRuleContext {

    public SignatureContext(ParserRuleContext parent) {
        super(parent, -1);
    }

    /** The parameters, or null when the list is empty. */
    public ParametersContext parameters() {
        // Looks up the first ParametersContext child; getRuleContext gives null when there is
        // none.
        return getRuleContext(ParametersContext.class, 0);
    }
}
