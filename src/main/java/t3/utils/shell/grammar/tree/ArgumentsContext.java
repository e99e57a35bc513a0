/*
 * Parse-tree node for a call's argument list. It adds nothing to CallArgumentsContext and only
 * hands its parent on.
 */
package t3.utils.shell.grammar.tree;

import org.antlr.v4.runtime.ParserRuleContext;

import t3.utils.script.parser.javascript.CallArgumentsContext;

/**
 * The arguments of a call, from the opening to the closing parenthesis.
 */
public class ArgumentsContext extends CallArgumentsContext {

    public ArgumentsContext(ParserRuleContext parent) {
        super(parent);
    }
}
