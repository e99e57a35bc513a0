/*
 * Parse-tree node for an array literal, built under its parent with rule index -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * An array literal in brackets.
 */
public class ArrayLiteralContext extends ParserRuleContext {

    public ArrayLiteralContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
