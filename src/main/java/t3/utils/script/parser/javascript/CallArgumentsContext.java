/*
 * Parse-tree node for a call's argument list, which exposes its ArgumentContext children as a list
 * or by position.
 */
package t3.utils.script.parser.javascript;

import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The parenthesised arguments of a call, e.g. <code>("users", 5)</code>.
 */
public class CallArgumentsContext extends ParserRuleContext {

    public CallArgumentsContext(ParserRuleContext parent) {
        super(parent, -1);
    }

    public List<ArgumentContext> arguments() {
        return getRuleContexts(ArgumentContext.class);
    }

    /**
     * Returns null when there is no i-th argument child.
     */
    public ArgumentContext argument(int i) {
        return getRuleContext(ArgumentContext.class, i);
    }
}
