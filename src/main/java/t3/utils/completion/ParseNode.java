/*
 * Builds the chain of links that ends at the caret from ANTLR tokens, walking back from the caret
 * token over dots, names and balanced parentheses or brackets. fromContext reads a parse rule
 * context, using the tokens of its enclosing TooltipOwner, and fromToken reads a single token;
 * both hand over to chainEndingAt, which recurses leftward through parentBefore and matchingOpen.
 * A call or element access becomes a TokenNode or ParsedNode link only when the TooltipOwner holds
 * an arguments or index context at its opening token. Otherwise the chain stops at an UnknownNode
 * with no parent. getChain and getRoot follow the same parent pointers.
 */
package t3.utils.completion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

import t3.utils.script.parser.javascript.JavaScriptLexer;
import t3.utils.shell.grammar.tree.ArgumentsContext;
import t3.utils.shell.grammar.tree.ElementAccessContext;
import t3.utils.shell.grammar.tree.TooltipOwner;

/**
 * One link of the expression chain at the caret, e.g. {@code find} in
 * {@code db.getCollection("users").find}: its name, where it starts in the text, and the link
 * before it (null at the start of the chain). Subclasses tell plain names, calls and element
 * accesses apart.
 */
public class ParseNode {

    private final String name;
    private final int position;
    private final ParseNode parent;

    public ParseNode(String name, int position, ParseNode parent) {
        // A null name becomes empty, so getName and getPrefix never hand out null.
        this.name = name == null ? "" : name;
        this.position = position;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** The text offset where the name starts. */
    public int getStartIndex() {
        return position;
    }

    public ParseNode getParent() {
        return parent;
    }

    /** The first link of the chain. */
    public ParseNode getRoot() {
        ParseNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /** The links from the start of the chain to this one. */
    public List<ParseNode> getChain() {
        List<ParseNode> chain = new ArrayList<>();
        for (ParseNode node = this; node != null; node = node.parent) {
            chain.add(node);
        }
        // The loop collects from this link back to the root; reversing puts the root first and
        // this link last.
        Collections.reverse(chain);
        return chain;
    }

    /** The part of the name before the offset. */
    public String getPrefix(int offset) {
        // Clamps the cut to the name: find at position 10 with offset 12 gives fi, an offset at or
        // before 10 gives an empty prefix, and one at 14 or beyond gives find.
        int end = Math.max(0, Math.min(name.length(), offset - position));
        return name.substring(0, end);
    }

    /** False for links the parser could not make sense of. */
    public boolean isKnown() {
        return true;
    }

    /** True when proposals can be computed for this link. */
    public boolean isCompletable() {
        return isKnown();
    }

    /** True for a link at the start of a chain, where names of any kind may be typed. */
    public boolean acceptsProposals() {
        return isKnown() && parent == null;
    }

    // ------------------------------------------------------------------ building chains

    /**
     * The chain ending at the caret, read from the last token of the context before the caret:
     * a name being typed, or an empty name after a dot or in an empty position. Null when the
     * context holds no token before the caret.
     */
    public static ParseNode fromContext(ParserRuleContext context, int cursorPos) {
        if (context == null || context.getStart() == null) {
            return null;
        }
        // Tokens come from the nearest enclosing TooltipOwner; with none the list is empty and the
        // method returns null.
        TooltipOwner root = rootOf(context);
        List<Token> tokens = root != null ? root.getTokens() : List.of();
        int first = context.getStart().getTokenIndex();
        // A context without a stop token is treated as its single start token.
        int last = context.getStop() == null ? first : context.getStop().getTokenIndex();
        int at = -1;
        // Scans from the end for the last token whose stream index lies in the context's range and
        // that starts before the caret; at is a list position, not a stream index.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            Token t = tokens.get(i);
            if (t.getTokenIndex() >= first && t.getTokenIndex() <= last && t.getStartIndex() < cursorPos) {
                at = i;
                break;
            }
        }
        if (at < 0) {
            return null;
        }
        Token t = tokens.get(at);
        int type = t.getType();
        if (isName(type)) {
            // Example: name us stopping at 4 with the caret at 5 continues us; with the caret at
            // 7, whitespace lies between, so an empty name starts at 7. A caret of
            // Integer.MAX_VALUE skips this test and always continues the name.
            if (cursorPos != Integer.MAX_VALUE && cursorPos > t.getStopIndex() + 1) {
                // whitespace after the name: a new name starts at the caret
                return FieldNode.ofName("", cursorPos);
            }
            return chainEndingAt(root, tokens, at);
        }
        if (type == JavaScriptLexer.Dot) {
            // After a dot the new link is empty and starts just past the dot, with the chain
            // before the dot as its parent, or no parent when the dot is the first token.
            ParseNode parent = at > 0 ? chainEndingAt(root, tokens, at - 1) : null;
            return new FieldNode("", t.getStopIndex() + 1, parent);
        }
        // Any other token, such as an operator or a bracket, leaves an empty name at the caret
        // with no parent.
        return FieldNode.ofName("", cursorPos);
    }

    /**
     * The link of the token at the caret: for a string the text after its quote, for a name its
     * chain; other tokens give an empty link at the caret.
     */
    public static ParseNode fromToken(CommonTokenStream tokens, Token token, int cursorPos) {
        // No token at the caret gives an empty link there.
        if (token == null) {
            return FieldNode.ofIndex(cursorPos);
        }
        int type = token.getType();
        String text = token.getText() == null ? "" : token.getText();
        if (type == JavaScriptLexer.StringLiteral || type == JavaScriptLexer.UnterminatedStringLiteral
                || type == JavaScriptLexer.TemplateStringLiteral) {
            // The cut stays at least 1 to skip the opening quote: the token "us starting at 20
            // with the caret at 23 gives end 3 and the link us starting at 21.
            int end = Math.max(1, Math.min(text.length(), cursorPos - token.getStartIndex()));
            return new FieldNode(text.length() > 0 ? text.substring(1, Math.max(1, end)) : "", token.getStartIndex() + 1, null);
        }
        if (isName(type)) {
            // Only default-channel tokens are kept, so that a name, a dot and a bracket stand next
            // to each other in the list even with whitespace or comments between them in the text.
            List<Token> list = new ArrayList<>();
            for (Token t : tokens.getTokens()) {
                if (t.getChannel() == Token.DEFAULT_CHANNEL && t.getType() != Token.EOF) {
                    list.add(t);
                }
            }
            int at = list.indexOf(token);
            if (at >= 0) {
                // No TooltipOwner is passed, so a call or element access before the name ends the
                // chain in an unknown link.
                return chainEndingAt(null, list, at);
            }
            // A token not found in the filtered list gives a single link with no parent.
            return new FieldNode(text, token.getStartIndex(), null);
        }
        return FieldNode.ofIndex(cursorPos);
    }

    /** A link for the text (e.g. the inside of a string) starting at the offset. */
    public static ParseNode fromText(String text, int start, int cursorPos) {
        return new FieldNode(text, start, null);
    }

    private static ParseNode chainEndingAt(TooltipOwner root, List<Token> tokens, int index) {
        if (index < 0) {
            return null;
        }
        Token t = tokens.get(index);
        int type = t.getType();
        if (isName(type)) {
            return new FieldNode(t.getText(), t.getStartIndex(), parentBefore(root, tokens, index));
        }
        if (type == JavaScriptLexer.CloseParen || type == JavaScriptLexer.CloseBracket) {
            // Example: in db.getCollection("u").find the walk reaches ) after the dot, finds its
            // (, sees getCollection before it, and makes a call link whose parent is db.
            int open = matchingOpen(tokens, index);
            // open > 0 also rejects an opening at list position 0, which has no name before it.
            if (open > 0 && isName(tokens.get(open - 1).getType())) {
                Token nameToken = tokens.get(open - 1);
                ParseNode parent = parentBefore(root, tokens, open - 1);
                // The TooltipOwner looks up arguments and index accesses by stream index, so the
                // list position is converted here.
                int openIndex = tokens.get(open).getTokenIndex();
                if (type == JavaScriptLexer.CloseParen) {
                    ArgumentsContext args = root == null ? null : root.argumentsAt(openIndex);
                    if (args != null) {
                        return new TokenNode(nameToken.getText(), nameToken.getStartIndex(), parent, args);
                    }
                } else {
                    ElementAccessContext element = root == null ? null : root.indexAt(openIndex);
                    if (element != null) {
                        return new ParsedNode(nameToken.getText(), nameToken.getStartIndex(), parent, element);
                    }
                }
            }
            // Unknown links get no parent, so the chain stops here.
            return new UnknownNode(t.getStartIndex(), null);
        }
        return new UnknownNode(t.getStartIndex(), null);
    }

    private static ParseNode parentBefore(TooltipOwner root, List<Token> tokens, int index) {
        // Needs a dot right before the index and a token before that dot; otherwise this link
        // starts the chain.
        if (index >= 2 && tokens.get(index - 1).getType() == JavaScriptLexer.Dot) {
            return chainEndingAt(root, tokens, index - 2);
        }
        return null;
    }

    private static int matchingOpen(List<Token> tokens, int closeIndex) {
        int close = tokens.get(closeIndex).getType();
        int open = close == JavaScriptLexer.CloseParen ? JavaScriptLexer.OpenParen : JavaScriptLexer.OpenBracket;
        int depth = 0;
        // Counts nesting backward from the closing token. In f(a(b)) the two closes raise the
        // depth to 2, the inner open lowers it to 1, and the outer open lowers it to 0 and is
        // returned. The result is -1 when the brackets are unbalanced.
        for (int i = closeIndex; i >= 0; i--) {
            int type = tokens.get(i).getType();
            if (type == close) {
                depth++;
            } else if (type == open) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean isName(int type) {
        // Keywords count as names, so a member spelled like a keyword still chains.
        return type == JavaScriptLexer.Identifier || type == JavaScriptLexer.Keyword;
    }

    private static TooltipOwner rootOf(ParserRuleContext context) {
        org.antlr.v4.runtime.RuleContext c = context;
        // Climbs the rule parents until one is a TooltipOwner; when none is, c ends as null and
        // the cast yields null.
        while (c != null && !(c instanceof TooltipOwner)) {
            c = c.getParent();
        }
        return (TooltipOwner) c;
    }
}
