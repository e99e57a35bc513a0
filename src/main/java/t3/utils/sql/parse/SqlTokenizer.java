/*
 * Scans SQL text once, left to right, into a list of tokens with their offsets, skipping
 * whitespace and comments. The list always ends with an END token at the text length, which lets
 * the parser peek one token ahead without bounds checks. Each branch of the loop recognizes one
 * kind by its first character and advances i past it. Lexical errors throw SqlParseException at
 * the offset where the bad construct begins, and isKeyword shares the keyword set with the parser
 * and SqlNames.
 */
package t3.utils.sql.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import t3.utils.errors.SqlParseException;

/**
 * Splits SQL text into tokens: names (plain, [bracketed], `back-quoted` or "double-quoted"),
 * numbers, 'strings', operators and punctuation. Comments (-- and /* *&#47;) are skipped.
 */
final class SqlTokenizer {

    /**
     * QUOTED_NAME carries the name without its delimiters; END is the single closing token, with
     * empty text.
     */
    enum Kind { NAME, QUOTED_NAME, NUMBER, STRING, SYMBOL, END }

    /** One token with its offsets in the text (end exclusive). */
    record Token(Kind kind, String text, int start, int end) {

        boolean is(String keywordOrSymbol) {
            // STRING and QUOTED_NAME tokens never match, so quoted text cannot act as a keyword or
            // a symbol.
            return (kind == Kind.NAME || kind == Kind.SYMBOL) && text.equalsIgnoreCase(keywordOrSymbol);
        }
    }

    /**
     * Aggregate names and OBJECTID are not listed, so they remain usable as field names.
     */
    private static final Set<String> KEYWORDS = Set.of("SELECT", "DISTINCT", "FROM", "WHERE", "GROUP", "BY",
            "HAVING", "ORDER", "ASC", "DESC", "LIMIT", "OFFSET", "AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL",
            "BETWEEN", "AS", "TRUE", "FALSE");

    private SqlTokenizer() {
    }

    static boolean isKeyword(String word) {
        // Case-insensitive, so order and ORDER are both keywords.
        return KEYWORDS.contains(word.toUpperCase(Locale.ROOT));
    }

    static List<Token> tokenize(String text) throws SqlParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int close = text.indexOf("*/", i + 2);
                if (close < 0) {
                    throw new SqlParseException("Unterminated comment", i);
                }
                i = close + 2;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) {
                    i++;
                }
                tokens.add(new Token(Kind.NAME, text.substring(start, i), start, i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                // Optional exponent with an optional sign, as in 2.5e-3.
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    i++;
                    if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < n && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(start, i), start, i));
            } else if (c == '\'') {
                int start = i;
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new SqlParseException("Unterminated string", start);
                    }
                    char d = text.charAt(i);
                    // A doubled quote stands for one quote: 'it''s' gives it's.
                    if (d == '\'') {
                        if (i + 1 < n && text.charAt(i + 1) == '\'') {
                            value.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    // A backslash takes the next character as it is, so \' gives a quote and \n
                    // gives the letter n. A backslash as the last character falls through, and the
                    // string is then reported as unterminated.
                    if (d == '\\' && i + 1 < n) {
                        value.append(text.charAt(i + 1));
                        i += 2;
                        continue;
                    }
                    value.append(d);
                    i++;
                }
                // The token text is the unescaped value, while its offsets include both quotes.
                tokens.add(new Token(Kind.STRING, value.toString(), start, i));
            } else if (c == '[' || c == '`' || c == '"') {
                char close = c == '[' ? ']' : c;
                // Bracketed and quoted names have no escape; the first closing delimiter ends
                // them.
                int end = text.indexOf(close, i + 1);
                if (end < 0) {
                    throw new SqlParseException("Unterminated name", i);
                }
                tokens.add(new Token(Kind.QUOTED_NAME, text.substring(i + 1, end), i, end + 1));
                i = end + 1;
            } else {
                int start = i;
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                // Two-character operators are tried first so that <= is not split into < and =,
                // and == is normalized to =.
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                    i += 2;
                    tokens.add(new Token(Kind.SYMBOL, two.equals("==") ? "=" : two, start, i));
                } else if ("(),*=<>;.+-".indexOf(c) >= 0) {
                    i++;
                    tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), start, i));
                } else {
                    throw new SqlParseException("Unexpected character '" + c + "'", i);
                }
            }
        }
        // The END token at offset n is always added, even for empty text.
        tokens.add(new Token(Kind.END, "", n, n));
        return tokens;
    }
}
