/*
 * Parse-tree node for the semicolon that closes a statement, with rule index -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The semicolon that ends a statement.
 */
public class TerminatorContext extends ParserRuleContext {

    public TerminatorContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
