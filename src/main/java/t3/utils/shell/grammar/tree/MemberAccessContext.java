/*
 * Parse-tree node for an operand chain such as db.users.find({}), with rule index -1.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * An operand with its member accesses, calls and element accesses, e.g. <code>db.users.find({})</code>.
 */
public class MemberAccessContext extends ParserRuleContext {

    public MemberAccessContext(ParserRuleContext parent) {
        super(parent, -1);
    }
}
