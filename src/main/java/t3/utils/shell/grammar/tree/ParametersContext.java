/*
 * Parse-tree node that holds a function's parameter names; SignatureContext looks it up.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The formal parameter names of a function.
 */
public class ParametersContext extends ParserRuleContext {

    public ParametersContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
