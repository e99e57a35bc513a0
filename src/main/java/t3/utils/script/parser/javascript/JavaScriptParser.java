/*
 * Builds an ANTLR parse tree for a script by hand, without using ANTLR's generated prediction
 * machinery. The constructor copies the default-channel tokens into a private list, and program()
 * walks that list with the cursor pos. Each rule method opens a context with begin(), adds tokens
 * with consumeInto() and closes the context with end(), which sets start and stop from the cursor.
 * Statements, blocks and functions call expression, which calls operand, which recurses into
 * arguments, element accesses and literals. Every loop checks whether pos moved and consumes one
 * token when it did not, so parsing always reaches the end.
 */
package t3.utils.script.parser.javascript;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

import t3.utils.shell.grammar.tree.ArgumentsContext;
import t3.utils.shell.grammar.tree.ArrayLiteralContext;
import t3.utils.shell.grammar.tree.DocumentsViewHost;
import t3.utils.shell.grammar.tree.ElementAccessContext;
import t3.utils.shell.grammar.tree.IdentifierContext;
import t3.utils.shell.grammar.tree.MemberAccessContext;
import t3.utils.shell.grammar.tree.ObjectLiteralContext;
import t3.utils.shell.grammar.tree.ParametersContext;
import t3.utils.shell.grammar.tree.PropertyContext;
import t3.utils.shell.grammar.tree.SignatureContext;
import t3.utils.shell.grammar.tree.StatementContext;
import t3.utils.shell.grammar.tree.TerminatorContext;
import t3.utils.shell.grammar.tree.TooltipOwner;
import t3.utils.shell.grammar.tree.TreeCallbacks;

import static t3.utils.script.parser.javascript.JavaScriptLexer.*;

/**
 * A tolerant recursive-descent parser for shell scripts, building the parse tree the completer
 * works on: statements, blocks, functions, and expressions made of operands with their member
 * accesses, calls and element accesses, object and array literals. It never fails: unexpected
 * tokens are kept in the tree and skipped, and unclosed brackets end at the end of the text.
 */
public class JavaScriptParser extends Parser {

    /**
     * Returned by getRuleNames; no code in this class looks them up by index.
     */
    private static final String[] RULE_NAMES = {"program", "statement", "block", "function", "expression",
            "memberAccess", "arguments", "elementAccess", "objectLiteral", "property", "arrayLiteral"};

    /**
     * The default-channel tokens in stream order, without EOF; pos indexes this list, so la(1) is
     * tokens.get(pos).
     */
    private final List<Token> tokens = new ArrayList<>();
    private int pos;
    /**
     * Set by program(); operand and arguments call root.register, so those rules may only run
     * inside program().
     */
    private TooltipOwner root;

    public JavaScriptParser(TokenStream input) {
        super(input);
        // fill() reads the whole input at once, and tokens on any other channel are dropped so no
        // rule ever sees them.
        if (input instanceof BufferedTokenStream buffered) {
            buffered.fill();
            for (Token t : buffered.getTokens()) {
                if (t.getChannel() == Token.DEFAULT_CHANNEL && t.getType() != Token.EOF) {
                    tokens.add(t);
                }
            }
        } else {
            // Without a buffered stream, tokens are peeked with LT(1), LT(2)... up to EOF, and the
            // stream itself is not consumed.
            for (int i = 1; input.LT(i).getType() != Token.EOF; i++) {
                tokens.add(input.LT(i));
            }
        }
    }

    /** Parses the whole script. */
    public TooltipOwner program() {
        // A fresh root on every call; the tree gets its own copy of the token list.
        root = new TooltipOwner();
        root.setTokens(List.copyOf(tokens));
        pos = 0;
        // With no tokens, start falls back to the stream's first token, so even an empty script
        // has a start token.
        root.start = tokens.isEmpty() ? getTokenStream().get(0) : tokens.get(0);
        while (!atEnd()) {
            int before = pos;
            statement(root);
            // When statement consumed nothing, the token goes straight into root so the loop
            // cannot spin on it.
            if (pos == before) {
                consumeInto(root);
            }
        }
        // The last consumed token, or null when the script had no tokens.
        root.stop = lastToken();
        return root;
    }

    // ------------------------------------------------------------------ token helpers

    private boolean atEnd() {
        return pos >= tokens.size();
    }

    private Token la(int k) {
        // The lookahead index is 1-based like ANTLR's LT: la(1) is the token at the cursor, and
        // anything past the end gives null.
        int i = pos + k - 1;
        return i < tokens.size() ? tokens.get(i) : null;
    }

    private int type(int k) {
        Token t = la(k);
        // Past the end the type is EOF, so every lookahead comparison simply fails there instead
        // of throwing.
        return t == null ? Token.EOF : t.getType();
    }

    private boolean isWord(int k, String word) {
        Token t = la(k);
        // All keywords share the single Keyword type, so the token text is what tells "if" from
        // "for".
        return t != null && t.getType() == Keyword && word.equals(t.getText());
    }

    private Token consumeInto(ParserRuleContext ctx) {
        // Precondition: not at the end, or tokens.get throws; callers check type(1) first, and
        // type(1) is EOF at the end.
        Token t = tokens.get(pos++);
        TerminalNodeImpl node = new TerminalNodeImpl(t);
        ctx.addAnyChild(node);
        node.setParent(ctx);
        return t;
    }

    private Token lastToken() {
        // The token just before the cursor; at pos 0 the method falls back to the list's final
        // token, e.g. tokens [a, b, c] at pos 0 give c.
        if (pos > 0 && pos <= tokens.size()) {
            return tokens.get(pos - 1);
        }
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    private <T extends ParserRuleContext> T begin(T ctx, ParserRuleContext parent) {
        // At the end there is no next token, so start becomes the last consumed one; the context
        // is attached to its parent before any children, which keeps children in source order.
        ctx.start = la(1) != null ? la(1) : lastToken();
        parent.addAnyChild(ctx);
        return ctx;
    }

    private <T extends ParserRuleContext> T end(T ctx) {
        Token last = lastToken();
        // When the context consumed nothing, the last token lies before start, so stop is set to
        // start instead; e.g. start at index 5 and last token at index 4 give stop = start.
        ctx.stop = last != null && ctx.start != null && last.getTokenIndex() < ctx.start.getTokenIndex() ? ctx.start : last;
        return ctx;
    }

    // ------------------------------------------------------------------ statements

    private void statement(ParserRuleContext parent) {
        StatementContext st = begin(new StatementContext(parent), parent);
        int t = type(1);
        // The first token chooses the kind of statement.
        if (t == OpenBrace && !looksLikeObjectStatement()) {
            block(st);
        } else if (t == SemiColon) {
            terminator(st);
        } else if (isWord(1, "function")) {
            function(st);
        } else if (isWord(1, "var") || isWord(1, "let") || isWord(1, "const")) {
            // Declarators are split on commas, each parsed as one expression, so "let a = 1, b"
            // gives two expression children.
            consumeInto(st);
            expression(st);
            while (type(1) == Comma) {
                consumeInto(st);
                expression(st);
            }
            optionalTerminator(st);
        } else if (isWord(1, "if") || isWord(1, "for") || isWord(1, "while") || isWord(1, "switch")
                || isWord(1, "catch")) {
            // The parenthesised header is read as expressions split by ";" or ",", so "for (i = 0;
            // i < n; i++)" gives three; the body is one nested statement, which may be a block.
            consumeInto(st);
            if (type(1) == OpenParen) {
                consumeInto(st);
                while (!atEnd() && type(1) != CloseParen) {
                    int before = pos;
                    expression(st);
                    if (type(1) == SemiColon || type(1) == Comma) {
                        consumeInto(st);
                    }
                    if (pos == before) {
                        consumeInto(st);
                    }
                }
                if (type(1) == CloseParen) {
                    consumeInto(st);
                }
            }
            if (!atEnd()) {
                statement(st);
            }
        } else if (isWord(1, "else") || isWord(1, "do") || isWord(1, "try") || isWord(1, "finally")) {
            // The body is the next statement, so "else if" nests the if statement inside the else
            // statement.
            consumeInto(st);
            if (!atEnd()) {
                statement(st);
            }
        } else if (isWord(1, "return") || isWord(1, "throw") || isWord(1, "case")) {
            // The expression is optional; the colon is taken for "case x:".
            consumeInto(st);
            if (!atEnd() && type(1) != SemiColon && type(1) != CloseBrace) {
                expression(st);
            }
            if (type(1) == Colon) {
                consumeInto(st);
            }
            optionalTerminator(st);
        } else if (isWord(1, "break") || isWord(1, "continue") || isWord(1, "default")) {
            consumeInto(st);
            if (type(1) == Colon) {
                consumeInto(st);
            }
            optionalTerminator(st);
        } else if (t == CloseBrace || t == CloseParen || t == CloseBracket) {
            // stray closing token: keep it in the tree and go on
            consumeInto(st);
        } else {
            // Any other statement is an expression, optionally followed by ";".
            expression(st);
            optionalTerminator(st);
        }
        end(st);
    }

    /** A brace at the start of a statement is a block, unless it plainly starts an object ({} or {a: ...}). */
    private boolean looksLikeObjectStatement() {
        int t2 = type(2);
        // && binds tighter than ||, so both forms need pos == 0: only at the very start of the
        // script do "{}", "{a:" and "{'a':" count as an object; elsewhere a leading brace is
        // always a block.
        return t2 == CloseBrace && pos == 0 || (t2 == Identifier || t2 == StringLiteral) && type(3) == Colon && pos == 0;
    }

    private void optionalTerminator(ParserRuleContext st) {
        if (type(1) == SemiColon) {
            terminator(st);
        }
    }

    private void terminator(ParserRuleContext parent) {
        // The semicolon gets its own TerminatorContext instead of being a bare token of the
        // statement.
        TerminatorContext term = begin(new TerminatorContext(parent), parent);
        consumeInto(term);
        end(term);
    }

    private void block(ParserRuleContext parent) {
        DocumentsViewHost block = begin(new DocumentsViewHost(parent), parent);
        // Consumes "{" and then statements up to "}"; an unclosed block runs to the end of the
        // tokens.
        consumeInto(block);
        while (!atEnd() && type(1) != CloseBrace) {
            int before = pos;
            statement(block);
            if (pos == before) {
                consumeInto(block);
            }
        }
        if (type(1) == CloseBrace) {
            consumeInto(block);
        }
        end(block);
    }

    private void function(ParserRuleContext parent) {
        TreeCallbacks fn = begin(new TreeCallbacks(parent), parent);
        // Each part is optional and is taken in order: async, function, name, parameter list,
        // "=>", body.
        if (isWord(1, "async")) {
            consumeInto(fn);
        }
        if (isWord(1, "function")) {
            consumeInto(fn);
        }
        if (type(1) == Identifier) {
            consumeInto(fn);
        }
        if (type(1) == OpenParen) {
            signature(fn);
        }
        if (type(1) == Arrow) {
            consumeInto(fn);
        }
        if (type(1) == OpenBrace) {
            block(fn);
        } else if (!atEnd() && fn.signature() != null && fn.getChildCount() > 0 && fn.getChild(fn.getChildCount() - 1).getText().equals("=>")) {
            expression(fn);
        }
        end(fn);
    }

    private void signature(ParserRuleContext parent) {
        SignatureContext sig = begin(new SignatureContext(parent), parent);
        // Consumes "(".
        consumeInto(sig);
        // ParametersContext exists only for a non-empty list, so "()" yields a signature holding
        // just the two parentheses.
        if (!atEnd() && type(1) != CloseParen) {
            ParametersContext params = begin(new ParametersContext(sig), sig);
            while (!atEnd() && type(1) != CloseParen) {
                int before = pos;
                // Names, commas, "..." and "=" are taken as plain tokens, and anything else is
                // read as an expression; e.g. "(a, b = 1)" takes a , b = as tokens and 1 as an
                // expression.
                if (type(1) == Identifier || type(1) == Comma || type(1) == Ellipsis || type(1) == Assign) {
                    consumeInto(params);
                } else {
                    expression(params);
                }
                if (pos == before) {
                    consumeInto(params);
                }
            }
            end(params);
        }
        if (type(1) == CloseParen) {
            consumeInto(sig);
        }
        end(sig);
    }

    // ------------------------------------------------------------------ expressions

    /** Operands joined by operators (assignment, arithmetic, comparison, ternary...). */
    private ExpressionContext expression(ParserRuleContext parent) {
        // The result is flat: operators and operands are all direct children of one
        // ExpressionContext, with no precedence tree.
        ExpressionContext expr = begin(new ExpressionContext(parent), parent);
        // Counts open ternaries: each "?" increments it and the matching ":" decrements it. A ":"
        // at depth 0 therefore ends the expression, as after an object key or a case label; e.g.
        // "a ? b : c" goes to depth 1 and back to 0.
        int depth = 0;
        while (!atEnd()) {
            int t = type(1);
            // Operator is the one type for all symbolic operators; prefix and keyword operators
            // are kept as plain tokens.
            if (t == Operator || t == Assign || isWord(1, "typeof") || isWord(1, "new") || isWord(1, "delete")
                    || isWord(1, "instanceof") || isWord(1, "in") || isWord(1, "void") || isWord(1, "await")
                    || t == Ellipsis) {
                consumeInto(expr);
                continue;
            }
            if (t == QuestionMark) {
                consumeInto(expr);
                depth++;
                continue;
            }
            if (t == Colon && depth > 0) {
                consumeInto(expr);
                depth--;
                continue;
            }
            // A token that cannot start an operand, such as ";", "," or ")", ends the expression.
            if (!startsOperand(t)) {
                break;
            }
            operand(expr);
            int next = type(1);
            // After an operand such as "(a)" or "x", "=>" is consumed. A brace body is read as a
            // block; otherwise the loop goes on and reads the body as further operands of this
            // same expression.
            if (next == Arrow) {
                consumeInto(expr);
                if (type(1) == OpenBrace) {
                    block(expr);
                } else {
                    continue;
                }
                next = type(1);
            }
            // Only a binary operator, "?", a ternary ":", instanceof or in lets the loop go on, so
            // "a b" ends the expression after a.
            if (!(next == Operator || next == Assign || next == QuestionMark || (next == Colon && depth > 0)
                    || isWord(1, "instanceof") || isWord(1, "in"))) {
                break;
            }
        }
        return end(expr);
    }

    private boolean startsOperand(int t) {
        // Keyword is accepted so words the lexer types as Keyword can be operands. Dot is accepted
        // so a leading ".name" is still read as a member access.
        return t == Identifier || t == StringLiteral || t == UnterminatedStringLiteral || t == TemplateStringLiteral || t == NumericLiteral
                || t == RegularExpressionLiteral || t == OpenParen || t == OpenBrace || t == OpenBracket
                || t == Keyword || t == Dot;
    }

    /** An operand with everything that follows it: .name, (arguments) and [index]. */
    private void operand(ParserRuleContext parent) {
        // Function expressions bypass MemberAccessContext, so no suffixes are read after them
        // here.
        if (isWord(1, "function") || isWord(1, "async") && isWord(2, "function")) {
            function(parent);
            return;
        }
        // Every other operand is a MemberAccessContext whose first child is its head: an
        // identifier, an object or array literal, a parenthesised group, or any other single token
        // such as a literal.
        MemberAccessContext member = begin(new MemberAccessContext(parent), parent);
        int t = type(1);
        if (t == Identifier || t == Keyword) {
            IdentifierContext id = begin(new IdentifierContext(member), member);
            consumeInto(id);
            end(id);
        } else if (t == OpenBrace) {
            objectLiteral(member);
        } else if (t == OpenBracket) {
            arrayLiteral(member);
        } else if (t == OpenParen) {
            // a parenthesised expression, or the parameters of an arrow function
            ArgumentsContext group = begin(new ArgumentsContext(member), member);
            arguments(group);
        } else if (t != Dot) {
            consumeInto(member);
        }
        // Suffixes chain onto the same node; e.g. "a.b(c)[0]" yields identifier a, ".", identifier
        // b, arguments and an element access, all children of one member.
        while (!atEnd()) {
            int n = type(1);
            if (n == Dot) {
                consumeInto(member);
                // When no name follows, the dot stays as the member's last child.
                if (type(1) == Identifier || type(1) == Keyword) {
                    IdentifierContext id = begin(new IdentifierContext(member), member);
                    consumeInto(id);
                    end(id);
                }
            } else if (n == OpenParen) {
                ArgumentsContext args = begin(new ArgumentsContext(member), member);
                arguments(args);
            } else if (n == OpenBracket) {
                ElementAccessContext index = begin(new ElementAccessContext(member), member);
                consumeInto(index);
                // Index expressions are read up to "]", with commas allowed between them; an
                // unclosed index runs to the end.
                while (!atEnd() && type(1) != CloseBracket) {
                    int before = pos;
                    expression(index);
                    if (type(1) == Comma) {
                        consumeInto(index);
                    }
                    if (pos == before) {
                        consumeInto(index);
                    }
                }
                if (type(1) == CloseBracket) {
                    consumeInto(index);
                }
                end(index);
                // Registered only after end(), so the registered context already has its stop
                // token.
                root.register(index);
            } else if (n == TemplateStringLiteral) {
                // A template string right after an operand is kept as a suffix, as in a tagged
                // template.
                consumeInto(member);
            } else {
                break;
            }
        }
        end(member);
    }

    private void arguments(ArgumentsContext args) {
        // Precondition: type(1) is OpenParen. Each argument is one ArgumentContext around an
        // expression, and the commas are direct children of args.
        consumeInto(args);
        while (!atEnd() && type(1) != CloseParen) {
            int before = pos;
            if (type(1) == Comma) {
                consumeInto(args);
                continue;
            }
            ArgumentContext arg = begin(new ArgumentContext(args), args);
            expression(arg);
            end(arg);
            // An argument that consumed nothing still stays in the tree, empty, and the stuck
            // token goes into args.
            if (pos == before) {
                consumeInto(args);
            }
        }
        if (type(1) == CloseParen) {
            consumeInto(args);
        }
        end(args);
        root.register(args);
    }

    /**
     * Each property takes an optional key, then either ": value" or a method shorthand "(params) {
     * body }".
     */
    private void objectLiteral(ParserRuleContext parent) {
        ObjectLiteralContext obj = begin(new ObjectLiteralContext(parent), parent);
        consumeInto(obj);
        while (!atEnd() && type(1) != CloseBrace) {
            int before = pos;
            if (type(1) == Comma) {
                consumeInto(obj);
                continue;
            }
            PropertyContext prop = begin(new PropertyContext(obj), obj);
            if (type(1) == OpenBracket) {
                // A computed key "[k]" is read as an array literal.
                arrayLiteral(prop);
            } else if (type(1) == Ellipsis) {
                consumeInto(prop);
                expression(prop);
            } else if (startsOperand(type(1)) && type(1) != OpenBrace && type(1) != OpenParen) {
                // the key: a name, string or number
                IdentifierContext key = begin(new IdentifierContext(prop), prop);
                // The key is exactly one token; a property that starts with "{" or "(" gets no
                // key.
                consumeInto(key);
                end(key);
            }
            if (type(1) == Colon) {
                consumeInto(prop);
                // "{a: }" and "{a:, b}" leave the value empty.
                if (!atEnd() && type(1) != Comma && type(1) != CloseBrace) {
                    expression(prop);
                }
            } else if (type(1) == OpenParen) {
                // method shorthand: name(params) { body }
                signature(prop);
                // The method body is read only if "{" follows the parameters.
                if (type(1) == OpenBrace) {
                    block(prop);
                }
            }
            end(prop);
            if (pos == before) {
                // For example, a property starting with "{" and followed by neither ":" nor "("
                // consumes nothing and is left empty; its first token then goes into the object.
                consumeInto(obj);
            }
        }
        if (type(1) == CloseBrace) {
            consumeInto(obj);
        }
        end(obj);
    }

    private void arrayLiteral(ParserRuleContext parent) {
        ArrayLiteralContext array = begin(new ArrayLiteralContext(parent), parent);
        consumeInto(array);
        // Holes such as "[1,,2]" appear as consecutive comma tokens with no expression between
        // them.
        while (!atEnd() && type(1) != CloseBracket) {
            int before = pos;
            if (type(1) == Comma) {
                consumeInto(array);
                continue;
            }
            expression(array);
            if (pos == before) {
                consumeInto(array);
            }
        }
        if (type(1) == CloseBracket) {
            consumeInto(array);
        }
        end(array);
    }

    // ------------------------------------------------------------------ recognizer

    @Override
    @Deprecated
    public String[] getTokenNames() {
        // No token name table exists, so an empty array is returned.
        return new String[0];
    }

    @Override
    public String[] getRuleNames() {
        return RULE_NAMES;
    }

    @Override
    public String getGrammarFileName() {
        return "JavaScriptParser";
    }

    /** This parser has no ATN; it parses by hand. */
    @Override
    public ATN getATN() {
        // Any inherited Parser code that asks for the ATN gets this exception.
        throw new UnsupportedOperationException("JavaScriptParser parses by hand and has no ATN");
    }
}
