/*
 * Parse-tree node for one script statement, built with rule index -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * One statement of a script.
 */
public class StatementContext extends ParserRuleContext {

    public StatementContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
