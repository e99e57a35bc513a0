/*
 * Turns field paths, values and typed search text into fragments of shell query text, and keeps no
 * state beyond a shared display-text extractor. Paths and text values are quoted with ECMAScript
 * escaping. Every regular-expression form is written as /pattern/flags with each slash escaped, so
 * the delimiters stay unambiguous.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.bson.BsonRegularExpression;

import t3.utils.bson.TextExtractor;
import t3.utils.io.JsonRenderer;

/**
 * Renders field paths and values as text of a find query in shell syntax.
 */
final class QueryFormat {

    /**
     * Shared by all calls to value for the types that have no case of their own.
     */
    private static final TextExtractor EXTRACTOR = new TextExtractor();

    private QueryFormat() {
    }

    /**
     * The field path as a quoted key, e.g. {@code "address.city"}.
     */
    static String quote(String path) {
        // A null path renders as the empty key "" rather than failing.
        return "\"" + StringEscapeUtils.escapeEcmaScript(path == null ? "" : path) + "\"";
    }

    /**
     * A value in shell syntax: text quoted, regular expressions as /pattern/flags, other values in
     * their shell form such as ObjectId("...") or ISODate("...").
     */
    static String value(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String s) {
            return quote(s);
        }
        if (value instanceof BsonRegularExpression re) {
            return "/" + re.getPattern().replace("/", "\\/") + "/" + re.getOptions();
        }
        if (value instanceof Pattern p) {
            return "/" + p.pattern().replace("/", "\\/") + "/" + JsonRenderer.flags(p.flags());
        }
        return EXTRACTOR.toDisplayString(value);
    }

    /**
     * A regular expression matching the text as typed (all special characters escaped), anchored
     * as the text match operator asks.
     */
    static String regex(String text, Operator op, boolean ignoreCase, boolean matchWhole) {
        String quoted = escapeRegex(text == null ? "" : text);
        String pattern;
        // A whole-text match wins over the operator: with matchWhole set, STARTS_WITH and
        // ENDS_WITH still give ^...$.
        if (matchWhole) {
            pattern = "^" + quoted + "$";
        } else if (op == Operator.STARTS_WITH) {
            pattern = "^" + quoted;
        } else if (op == Operator.ENDS_WITH) {
            pattern = quoted + "$";
        } else {
            pattern = quoted;
        }
        // Example: text a.b with STARTS_WITH and ignoreCase gives /^a\.b/i.
        return "/" + pattern.replace("/", "\\/") + "/" + (ignoreCase ? "i" : "");
    }

    private static String escapeRegex(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Slash is not in this set; the caller escapes it afterwards when it wraps the
            // pattern.
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
