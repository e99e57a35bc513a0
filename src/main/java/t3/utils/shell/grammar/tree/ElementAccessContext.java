/*
 * Parse-tree node for a bracketed element access. It adds nothing to IndexArgumentsContext, and
 * TooltipOwner indexes it by its opening token.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.script.parser.javascript.IndexArgumentsContext;

/**
 * An element access in brackets after an operand.
 */
public class ElementAccessContext extends IndexArgumentsContext {

    public ElementAccessContext(ParserRuleContext parent) {
        super(parent);
    }
}
