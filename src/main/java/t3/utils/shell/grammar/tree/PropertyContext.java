/*
 * Parse-tree node for one object-literal property, with its key first among its children.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * One property of an object literal: its key (the first child) and value.
 */
public class PropertyContext extends ParserRuleContext {

    public PropertyContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
