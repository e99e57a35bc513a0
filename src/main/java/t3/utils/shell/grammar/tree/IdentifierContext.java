/*
 * Parse-tree node for a single name, built under its parent with rule index -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A single name in an expression.
 */
public class IdentifierContext extends ParserRuleContext {

    public IdentifierContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
