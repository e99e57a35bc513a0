/*
 * Parse-tree node for the index of an element access, which exposes its ExpressionContext
 * children.
 */
package t3.utils.script.parser.javascript;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The bracketed index of an element access, e.g. <code>["users"]</code>.
 */
public class IndexArgumentsContext extends ParserRuleContext {

    public IndexArgumentsContext(ParserRuleContext parent) {
        super(parent, -1);
    }

    /**
     * In child order; empty when the brackets hold nothing.
     */
    public List<ExpressionContext> expressions() {
        return getRuleContexts(ExpressionContext.class);
    }

    /**
     * Null when there is no i-th expression child.
     */
    public ExpressionContext expression(int i) {
        return getRuleContext(ExpressionContext.class, i);
    }
}
