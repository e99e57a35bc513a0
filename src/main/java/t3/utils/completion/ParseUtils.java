/*
 * Locates tokens and parse rule contexts by character offset in an ANTLR token stream and tree,
 * and classifies the caret's lexical state. Completion code finds the token or context at the
 * caret with tokenAt or contextAt, narrows or widens it with contextOf, findAncestor and
 * enclosingContext, then asks acceptsPosition and scanState whether and what to propose. Offsets
 * are ANTLR character indexes with an inclusive stop index, so a caret right after a token equals
 * stop + 1. The helpers keep no state.
 */
package t3.utils.completion;

import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

import t3.utils.script.parser.javascript.JavaScriptLexer;
import t3.utils.shell.grammar.tree.TooltipOwner;

/**
 * Finds tokens and parse tree contexts by text position, and tells in what lexical state (code,
 * comment, string) the caret is.
 */
public final class ParseUtils {

    private ParseUtils() {
    }

    /** The token covering the character at the position (whitespace and comments included), or null. */
    public static Token tokenAt(TooltipOwner root, CommonTokenStream tokens, int pos) {
        if (pos < 0) {
            return null;
        }
        // fill() loads the whole stream first, so the scan sees every token, hidden ones included,
        // and not only those buffered so far.
        tokens.fill();
        for (Token t : tokens.getTokens()) {
            if (t.getType() == Token.EOF) {
                break;
            }
            // Both ends are inclusive, so a caret right after a token's last character does not
            // match it; past the last token the result is null.
            if (t.getStartIndex() <= pos && pos <= t.getStopIndex()) {
                return t;
            }
        }
        return null;
    }

    /**
     * The innermost context at the caret: with ExactPosition one whose text holds the caret
     * (touching its end counts), with ClosestToTheLeft the innermost of those ending last before
     * the caret. Falls back to the root.
     */
    public static ParserRuleContext contextAt(TooltipOwner root, CommonTokenStream tokens, int cursorPos, CursorPosition mode) {
        ParserRuleContext best = null;
        if (mode == CursorPosition.ExactPosition) {
            best = innermostContaining(root, cursorPos);
        } else {
            best = closestLeft(root, cursorPos, null);
        }
        // When no context qualifies the whole tree is returned, never null.
        return best == null ? root : best;
    }

    /**
     * Depth-first: the first child containing the caret is followed, and a context is returned
     * only when none of its children contains it.
     */
    private static ParserRuleContext innermostContaining(ParserRuleContext ctx, int cursorPos) {
        if (!contains(ctx, cursorPos)) {
            return null;
        }
        if (ctx.children != null) {
            for (ParseTree child : ctx.children) {
                if (child instanceof ParserRuleContext c) {
                    ParserRuleContext inner = innermostContaining(c, cursorPos);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
        }
        return ctx;
    }

    private static boolean contains(ParserRuleContext ctx, int cursorPos) {
        if (ctx.getStart() == null || ctx.getStop() == null || ctx.getStart().getType() == Token.EOF) {
            return false;
        }
        // The caret must be after the first character and at most one past the last: for a context
        // over characters 5 to 9, caret 5 is outside and caret 10 inside. Contexts starting at EOF
        // never match.
        return ctx.getStart().getStartIndex() < cursorPos && cursorPos <= ctx.getStop().getStopIndex() + 1;
    }

    private static ParserRuleContext closestLeft(ParserRuleContext ctx, int cursorPos, ParserRuleContext best) {
        // A context starting at or after the caret is skipped together with its children, which
        // cannot start earlier.
        if (ctx.getStart() == null || ctx.getStop() == null || ctx.getStart().getType() == Token.EOF
                || ctx.getStart().getStartIndex() >= cursorPos) {
            return best;
        }
        if (ctx.getStop().getStopIndex() < cursorPos) {
            // Among contexts ending before the caret the latest stop wins; >= lets a child visited
            // after its parent with the same stop replace it, giving the innermost.
            if (best == null || ctx.getStop().getStopIndex() >= best.getStop().getStopIndex()) {
                best = ctx;
            }
        }
        // Children are visited even when this context reaches past the caret, since one of them
        // may end before it.
        if (ctx.children != null) {
            for (ParseTree child : ctx.children) {
                if (child instanceof ParserRuleContext c) {
                    best = closestLeft(c, cursorPos, best);
                }
            }
        }
        return best;
    }

    /** The context enclosing the given one, or null at the root. */
    public static ParserRuleContext enclosingContext(ParserRuleContext context) {
        RuleContext parent = context.getParent();
        return parent instanceof ParserRuleContext p ? p : null;
    }

    /** The innermost context of the type that holds the token, or null. */
    public static <T extends ParserRuleContext> T findAncestor(ParserRuleContext root, Token token, Class<T> type) {
        T found = null;
        ParserRuleContext ctx = root;
        while (ctx != null) {
            // Keeps the last match while descending, so the innermost matching context wins; null
            // when neither the root nor any context on the path matches.
            if (type.isInstance(ctx)) {
                found = type.cast(ctx);
            }
            ParserRuleContext next = null;
            if (ctx.children != null) {
                for (ParseTree child : ctx.children) {
                    // Follows only the first child holding the token; its siblings are not
                    // searched.
                    if (child instanceof ParserRuleContext c && holds(c, token)) {
                        next = c;
                        break;
                    }
                }
            }
            ctx = next;
        }
        return found;
    }

    /** The innermost context below the given one that holds the token (the token's own name context). */
    public static ParserRuleContext contextOf(ParserRuleContext context, Token token) {
        if (context == null || token == null) {
            // Null input returns the context unchanged.
            return context;
        }
        ParserRuleContext ctx = context;
        while (true) {
            ParserRuleContext next = null;
            if (ctx.children != null) {
                for (ParseTree child : ctx.children) {
                    if (child instanceof ParserRuleContext c && holds(c, token)) {
                        next = c;
                        break;
                    }
                }
            }
            // Stops at the deepest context none of whose children holds the token.
            if (next == null) {
                return ctx;
            }
            ctx = next;
        }
    }

    private static boolean holds(ParserRuleContext ctx, Token token) {
        // Compares stream indexes, inclusive at both ends.
        return ctx.getStart() != null && ctx.getStop() != null
                && ctx.getStart().getTokenIndex() <= token.getTokenIndex()
                && token.getTokenIndex() <= ctx.getStop().getTokenIndex();
    }

    /** The last token of the context (its first when it has no end). */
    public static Token anchorToken(ParserRuleContext context) {
        if (context == null) {
            return null;
        }
        return context.getStop() != null ? context.getStop() : context.getStart();
    }

    public static int startPos(Token token) {
        // -1 stands for no token in both helpers.
        return token == null ? -1 : token.getStartIndex();
    }

    public static int stopPos(Token token) {
        return token == null ? -1 : token.getStopIndex();
    }

    /**
     * True when only whitespace lies between the anchor and the caret and the anchor opens a place
     * where a name may be typed (a bracket, a separator, a dot or an operator).
     */
    public static boolean acceptsPosition(Token anchor, int cursorPos, CommonTokenStream tokens) {
        if (anchor == null) {
            // With no anchor any position accepts.
            return true;
        }
        for (Token t : tokens.getTokens()) {
            // Any later token starting before the caret that is not whitespace or a line break
            // refuses the position, a comment included.
            if (t.getTokenIndex() > anchor.getTokenIndex() && t.getStartIndex() < cursorPos && t.getType() != Token.EOF) {
                if (t.getType() != JavaScriptLexer.WhiteSpaces && t.getType() != JavaScriptLexer.LineTerminator) {
                    return false;
                }
            }
        }
        // The anchor itself must then be one of these openers; a name or a literal as anchor
        // refuses.
        int type = anchor.getType();
        return type == JavaScriptLexer.OpenParen || type == JavaScriptLexer.OpenBrace || type == JavaScriptLexer.OpenBracket
                || type == JavaScriptLexer.Comma || type == JavaScriptLexer.Colon || type == JavaScriptLexer.Dot
                || type == JavaScriptLexer.Operator || type == JavaScriptLexer.Assign || type == JavaScriptLexer.SemiColon
                || type == JavaScriptLexer.QuestionMark || type == JavaScriptLexer.Keyword;
    }

    /**
     * The blank before the word at the token: the token itself when it is blank, the blank token
     * just before it otherwise (the token when there is none). Shell commands like
     * {@code use <name>} are found through it.
     */
    public static Token lastNonBlankToken(CommonTokenStream tokens, Token token) {
        // Despite the name, the result is a whitespace token whenever the given token is one or
        // stands right after one.
        if (token.getType() == JavaScriptLexer.WhiteSpaces) {
            return token;
        }
        int index = token.getTokenIndex();
        if (index > 0) {
            // tokens.get takes a stream index, so index - 1 is the token just before, whatever its
            // channel.
            Token before = tokens.get(index - 1);
            if (before.getType() == JavaScriptLexer.WhiteSpaces) {
                return before;
            }
        }
        return token;
    }

    /** The text of the token up to the caret. */
    public static String textUpTo(Token token, int cursorPos) {
        String text = token.getText() == null ? "" : token.getText();
        // Clamped to the text: find starting at 10 with the caret at 12 gives fi; a caret before
        // 10 gives an empty string.
        int end = Math.max(0, Math.min(text.length(), cursorPos - token.getStartIndex()));
        return text.substring(0, end);
    }

    /** Where the text inside the token starts (after a string's opening quote). */
    public static int textStart(Token token, int cursorPos) {
        int type = token.getType();
        boolean quoted = type == JavaScriptLexer.StringLiteral || type == JavaScriptLexer.UnterminatedStringLiteral
                || type == JavaScriptLexer.TemplateStringLiteral;
        // Adds one for a quoted token, so the offset points past the opening quote.
        return token.getStartIndex() + (quoted ? 1 : 0);
    }

    /** True when the token ends right at the caret. */
    public static boolean endsAtCursor(CommonTokenStream tokens, Token token, int cursorPos) {
        // The stop index is inclusive, so a caret right after the last character gives true.
        return token != null && token.getStopIndex() + 1 == cursorPos;
    }

    /**
     * The lexical state at the caret, from the token just before it: inside a comment, inside a
     * terminated or unterminated string, or in code.
     */
    public static ScanState scanState(CommonTokenStream tokens, Token token, int cursorPos) {
        if (token == null) {
            // No token before the caret counts as code.
            return ScanState.Code;
        }
        String text = token.getText() == null ? "" : token.getText();
        switch (token.getType()) {
            case JavaScriptLexer.SingleLineComment:
                return ScanState.SingleLineComment;
            case JavaScriptLexer.MultiLineComment:
                boolean closed = text.length() >= 4 && text.endsWith("*/");
                return !closed || cursorPos <= token.getStopIndex() ? ScanState.MultiLineComment : ScanState.Code;
            case JavaScriptLexer.UnterminatedStringLiteral:
                // The first character picks the quote; anything but a single quote counts as
                // double.
                return text.startsWith("'") ? ScanState.UnterminatedSingleQuoteStringLiteral
                        : ScanState.UnterminatedDoubleQuoteStringLiteral;
            case JavaScriptLexer.StringLiteral: {
                // An empty text defaults to a double quote.
                char quote = text.isEmpty() ? '"' : text.charAt(0);
                // Terminated needs the last character to match the opening one and not be escaped;
                // once terminated, a caret past the token is back in code.
                boolean terminated = text.length() >= 2 && text.charAt(text.length() - 1) == quote && !escaped(text);
                if (terminated && cursorPos > token.getStopIndex()) {
                    return ScanState.Code;
                }
                if (quote == '\'') {
                    return terminated ? ScanState.TerminatedSingleQuoteStringLiteral : ScanState.UnterminatedSingleQuoteStringLiteral;
                }
                return terminated ? ScanState.TerminatedDoubleQuoteStringLiteral : ScanState.UnterminatedDoubleQuoteStringLiteral;
            }
            default:
                return ScanState.Code;
        }
    }

    /** True when the last character of the string text is escaped by an odd number of backslashes. */
    private static boolean escaped(String text) {
        int backslashes = 0;
        // Counts the backslashes before the last character, stopping at index 1 so the opening
        // quote is not counted. In "a\" one backslash precedes the final quote, an odd count, so
        // that quote is escaped; in "a\\" the count is two and the quote closes the string.
        for (int i = text.length() - 2; i >= 1 && text.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    static List<Token> defaultTokens(TooltipOwner root) {
        // Hands back root.getTokens() without filtering.
        return root.getTokens();
    }
}
