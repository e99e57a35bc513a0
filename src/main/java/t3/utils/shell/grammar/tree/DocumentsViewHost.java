/*
 * Parse-tree node for a braced statement block. Like the other nodes here, it passes rule index
 * -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * A block of statements in braces, e.g. a function body.
 */
public class DocumentsViewHost extends ParserRuleContext {

    public DocumentsViewHost(ParserRuleContext parent) {
        super(parent, -1);
    }
}
