/*
 * Parse-tree node for a braced object literal, built with rule index -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * An object literal in braces.
 */
public class ObjectLiteralContext extends ParserRuleContext {

    public ObjectLiteralContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
