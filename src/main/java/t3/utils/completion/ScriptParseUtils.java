/*
 * Extracts constant values and checks names in parsed JavaScript expressions without running any
 * code. evaluateString flattens the expression's leaf tokens in order through terminals and
 * collect, and accepts only literal strings joined by +.
 */
package t3.utils.completion;

import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.text.StringEscapeUtils;

import t3.utils.script.parser.javascript.ExpressionContext;
import t3.utils.script.parser.javascript.JavaScriptLexer;

/**
 * Reads simple values out of parsed script expressions, e.g. the collection name in
 * {@code db.getCollection("users")}.
 */
public final class ScriptParseUtils {

    /**
     * ASCII letters, digits, underscore and dollar only; a leading digit fails.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    private ScriptParseUtils() {
    }

    /**
     * The value of an expression made of string literals (joined with +), cut to the maximum
     * length; null when the expression is anything else.
     */
    public static String evaluateString(ExpressionContext expression, int maxLength) {
        if (expression == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean expectOperand = true;
        // Alternates between expecting a string and expecting +: "ab" + 'c' gives abc, while two
        // strings side by side, parentheses or any name give null.
        for (Token t : terminals(expression)) {
            if (expectOperand) {
                if (t.getType() != JavaScriptLexer.StringLiteral && t.getType() != JavaScriptLexer.TemplateStringLiteral) {
                    return null;
                }
                String text = t.getText();
                // First and last characters must match, so an unterminated string fails.
                if (text.length() < 2 || text.charAt(text.length() - 1) != text.charAt(0)) {
                    return null;
                }
                String inner = text.substring(1, text.length() - 1);
                // Templates holding a ${ placeholder are not constant.
                if (t.getType() == JavaScriptLexer.TemplateStringLiteral && inner.contains("${")) {
                    return null;
                }
                sb.append(StringEscapeUtils.unescapeEcmaScript(inner));
                expectOperand = false;
            } else {
                if (!"+".equals(t.getText())) {
                    return null;
                }
                expectOperand = true;
            }
        }
        // An empty expression, or one ending in +, leaves an operand expected and gives null.
        if (expectOperand) {
            return null;
        }
        // Example: users with a maximum of 3 gives use.
        return sb.length() > maxLength ? sb.substring(0, maxLength) : sb.toString();
    }

    private static java.util.List<Token> terminals(ParserRuleContext ctx) {
        java.util.List<Token> list = new java.util.ArrayList<>();
        collect(ctx, list);
        return list;
    }

    private static void collect(ParseTree tree, java.util.List<Token> list) {
        if (tree instanceof TerminalNode node) {
            list.add(node.getSymbol());
        } else {
            for (int i = 0; i < tree.getChildCount(); i++) {
                collect(tree.getChild(i), list);
            }
        }
    }

    /** True when the text is a plain JavaScript name (usable after a dot). */
    public static boolean isIdentifier(String text) {
        // Null is not an identifier.
        return text != null && IDENTIFIER.matcher(text).matches();
    }
}
