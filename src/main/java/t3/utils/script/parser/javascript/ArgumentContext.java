/*
 * Parse-tree node for one call argument; expression() returns its first ExpressionContext child,
 * so further expression children are not reached through it.
 */
package t3.utils.script.parser.javascript;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * One argument of a call.
 */
public class ArgumentContext extends ParserRuleContext {

    public ArgumentContext(ParserRuleContext parent) {
        super(parent, -1);
    }

    /** The argument's expression, or null when it is missing. */
    public ExpressionContext expression() {
        return getRuleContext(ExpressionContext.class, 0);
    }
}
