/*
 * Parse-tree node with no accessors of its own, created with -1 as its invoking state.
 */
package t3.utils.script.parser.javascript;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * An expression of a script (operands joined by operators), as parsed for completion.
 */
public class ExpressionContext extends ParserRuleContext {

    public ExpressionContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
