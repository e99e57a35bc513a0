/*
 * Turns script text into ANTLR tokens by hand. nextToken looks at the next character, picks one
 * branch (line break, white space, comment, string, template, identifier or keyword, number,
 * regular expression, or punctuation and operators), consumes the token's characters through
 * advance and returns a CommonToken spanning them. advance is the only method that moves the
 * stream, and it keeps the line and column counters that the Lexer getters report and that each
 * token records for its start. lastSignificant is the only state carried from one token to the
 * next, and regexAllowed uses it to decide whether a slash opens a regular expression. Every call
 * consumes at least one character until the end of the text.
 */
package t3.utils.script.parser.javascript;

import java.util.Set;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.misc.Pair;

/**
 * A hand-written lexer for the JavaScript of shell scripts, producing ANTLR tokens for the
 * completion parser. Whitespace, line breaks and comments go to the hidden channel. Unterminated
 * strings and comments are tokens too (running to the end of the line or of the text), since the
 * script being edited is usually incomplete.
 */
public class JavaScriptLexer extends Lexer {

    /**
     * Token type codes; regexAllowed compares the last significant token against them, and hidden
     * tokens use WhiteSpaces, LineTerminator and the two comment types.
     */
    public static final int MultiLineComment = 2;
    public static final int SingleLineComment = 3;
    public static final int RegularExpressionLiteral = 4;
    public static final int OpenBracket = 5;
    public static final int CloseBracket = 6;
    public static final int OpenParen = 7;
    public static final int CloseParen = 8;
    public static final int OpenBrace = 9;
    public static final int CloseBrace = 11;
    public static final int SemiColon = 12;
    public static final int Comma = 13;
    public static final int Assign = 14;
    public static final int QuestionMark = 15;
    public static final int Colon = 16;
    public static final int Ellipsis = 17;
    public static final int Dot = 18;
    public static final int Operator = 19;
    public static final int NumericLiteral = 20;
    public static final int Keyword = 21;
    public static final int Arrow = 22;
    public static final int Identifier = 130;
    public static final int StringLiteral = 131;
    public static final int TemplateStringLiteral = 132;
    public static final int WhiteSpaces = 133;
    public static final int LineTerminator = 134;
    public static final int UnexpectedCharacter = 135;
    /** A string whose closing quote is missing (the rest of the line). */
    public static final int UnterminatedStringLiteral = 136;

    private static final String[] RULE_NAMES = {"token"};
    /**
     * Looked up with the exact word, case-sensitively, so "Var" is an Identifier; undefined counts
     * as a keyword here.
     */
    private static final Set<String> KEYWORDS = Set.of("var", "let", "const", "function", "return", "if", "else",
            "for", "while", "do", "new", "delete", "typeof", "instanceof", "in", "of", "try", "catch", "finally",
            "throw", "switch", "case", "default", "break", "continue", "class", "this", "null", "true", "false",
            "void", "async", "await", "yield", "extends", "super", "undefined");
    private static final String OPERATOR_CHARS = "+-*/%=!<>&|^~?";

    /**
     * Given to every CommonToken, so each token refers back to this lexer and its input stream.
     */
    private final Pair<org.antlr.v4.runtime.TokenSource, CharStream> source;
    /**
     * Only default-channel tokens are stored, so comments or spaces between an operand and a slash
     * don't change what regexAllowed decides.
     */
    private Token lastSignificant;
    /**
     * One-based line and zero-based column of the next character; only advance and the setters
     * change them.
     */
    private int line = 1;
    private int column;

    public JavaScriptLexer(CharStream input) {
        super(input);
        this.source = new Pair<>(this, input);
    }

    @Override
    public Token nextToken() {
        CharStream in = _input;
        int start = in.index();
        int startLine = line;
        int startColumn = column;
        // Branch order matters: comments are tested before the regular expression and operator
        // branches, so "//" never becomes an empty regex, and ".5" reaches the number branch
        // before punctuation could make the dot a Dot.
        int c = in.LA(1);
        if (c == CharStream.EOF) {
            // Stop is start - 1, an empty range; nothing is consumed, so every later call returns
            // another EOF token.
            CommonToken eof = new CommonToken(source, Token.EOF, Token.DEFAULT_CHANNEL, start, start - 1);
            eof.setLine(line);
            eof.setCharPositionInLine(column);
            eof.setText("<EOF>");
            return eof;
        }
        int type;
        int channel = Token.DEFAULT_CHANNEL;
        if (c == '\n' || c == '\r') {
            advance();
            // CRLF becomes one LineTerminator token; advance only counts '\n', so a lone '\r' ends
            // a token without raising the line number.
            if (c == '\r' && in.LA(1) == '\n') {
                advance();
            }
            type = LineTerminator;
            channel = Token.HIDDEN_CHANNEL;
        } else if (Character.isWhitespace(c)) {
            // Stops before line breaks so that they get their own LineTerminator tokens.
            while (in.LA(1) != CharStream.EOF && in.LA(1) != '\n' && in.LA(1) != '\r' && Character.isWhitespace(in.LA(1))) {
                advance();
            }
            type = WhiteSpaces;
            channel = Token.HIDDEN_CHANNEL;
        } else if (c == '/' && in.LA(2) == '/') {
            while (in.LA(1) != CharStream.EOF && in.LA(1) != '\n' && in.LA(1) != '\r') {
                advance();
            }
            type = SingleLineComment;
            channel = Token.HIDDEN_CHANNEL;
        } else if (c == '/' && in.LA(2) == '*') {
            advance();
            advance();
            while (in.LA(1) != CharStream.EOF && !(in.LA(1) == '*' && in.LA(2) == '/')) {
                advance();
            }
            if (in.LA(1) != CharStream.EOF) {
                advance();
                advance();
            }
            type = MultiLineComment;
            channel = Token.HIDDEN_CHANNEL;
        } else if (c == '"' || c == '\'') {
            advance();
            // Only the same kind of quote closes the string, so 'say "hi"' is one token; a line
            // break or the end of the text stops it first.
            while (in.LA(1) != CharStream.EOF && in.LA(1) != '\n' && in.LA(1) != '\r' && in.LA(1) != c) {
                // A backslash takes the next character with it, so an escaped quote doesn't close
                // the string, and a backslash before a line break carries the string on to the
                // next line.
                if (in.LA(1) == '\\' && in.LA(2) != CharStream.EOF) {
                    advance();
                }
                advance();
            }
            if (in.LA(1) == c) {
                advance();
                type = StringLiteral;
            } else {
                // The token stops before the line break and covers the rest of that line.
                type = UnterminatedStringLiteral;
            }
        } else if (c == '`') {
            advance();
            // Template strings may span lines; one without its closing backtick runs to the end of
            // the text and keeps the same token type.
            while (in.LA(1) != CharStream.EOF && in.LA(1) != '`') {
                if (in.LA(1) == '\\' && in.LA(2) != CharStream.EOF) {
                    advance();
                }
                advance();
            }
            if (in.LA(1) == '`') {
                advance();
            }
            type = TemplateStringLiteral;
        } else if (isIdentifierStart(c)) {
            while (isIdentifierPart(in.LA(1))) {
                advance();
            }
            String word = in.getText(org.antlr.v4.runtime.misc.Interval.of(start, in.index() - 1));
            type = KEYWORDS.contains(word) ? Keyword : Identifier;
        } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(in.LA(2)))) {
            // Letters, digits, dots and underscores are taken greedily, so "0x1F", "1e5" and
            // "1_000" are one token each, while "1e-5" splits into "1e", an Operator "-" and "5".
            while (Character.isLetterOrDigit(in.LA(1)) || in.LA(1) == '.' || in.LA(1) == '_') {
                advance();
            }
            type = NumericLiteral;
        } else if (c == '/' && regexAllowed()) {
            // Inside a [...] class a slash doesn't end the pattern, and an escaped character is
            // skipped; e.g. /[/]x/g at the start of a script is one token, its g flag included.
            advance();
            boolean inClass = false;
            while (in.LA(1) != CharStream.EOF && in.LA(1) != '\n' && in.LA(1) != '\r') {
                int d = in.LA(1);
                if (d == '\\' && in.LA(2) != CharStream.EOF) {
                    advance();
                } else if (d == '[') {
                    inClass = true;
                } else if (d == ']') {
                    inClass = false;
                } else if (d == '/' && !inClass) {
                    break;
                }
                advance();
            }
            // Flags are taken only after a closing slash; a pattern with no closing slash ends at
            // the line break.
            if (in.LA(1) == '/') {
                advance();
                while (isIdentifierPart(in.LA(1))) {
                    advance();
                }
            }
            type = RegularExpressionLiteral;
        } else {
            type = punctuation(c);
        }
        CommonToken token = new CommonToken(source, type, channel, start, in.index() - 1);
        // Line and column were saved before scanning, so a token that spans lines reports where it
        // starts.
        token.setLine(startLine);
        token.setCharPositionInLine(startColumn);
        if (channel == Token.DEFAULT_CHANNEL) {
            lastSignificant = token;
        }
        return token;
    }

    private int punctuation(int c) {
        CharStream in = _input;
        switch (c) {
            case '[': advance(); return OpenBracket;
            case ']': advance(); return CloseBracket;
            case '(': advance(); return OpenParen;
            case ')': advance(); return CloseParen;
            case '{': advance(); return OpenBrace;
            case '}': advance(); return CloseBrace;
            case ';': advance(); return SemiColon;
            case ',': advance(); return Comma;
            case ':': advance(); return Colon;
            case '.':
                if (in.LA(2) == '.' && in.LA(3) == '.') {
                    advance();
                    advance();
                    advance();
                    return Ellipsis;
                }
                advance();
                return Dot;
            case '?':
                // "?." is optional chaining and is reported as Dot, except before a digit, so in
                // "a?.5:b" the ? is a QuestionMark and ".5" a number; "??" goes on to the operator
                // run.
                if (in.LA(2) == '.' && !Character.isDigit(in.LA(3))) {
                    advance();
                    advance();
                    return Dot;
                }
                if (in.LA(2) != '?') {
                    advance();
                    return QuestionMark;
                }
                break;
            case '=':
                // "=>" is Arrow; "==" and "===" go on to the operator run.
                if (in.LA(2) == '>') {
                    advance();
                    advance();
                    return Arrow;
                }
                if (in.LA(2) != '=') {
                    advance();
                    return Assign;
                }
                break;
            default:
                break;
        }
        // Reached by operator characters and by the cases above that break out; the run includes
        // the first character because LA(1) is still c, so "!==" or "+=" becomes one Operator.
        if (OPERATOR_CHARS.indexOf(c) >= 0) {
            while (OPERATOR_CHARS.indexOf(in.LA(1)) >= 0 && in.LA(1) != CharStream.EOF) {
                advance();
            }
            return Operator;
        }
        // Anything else, e.g. '#' or '@', becomes a one-character token.
        advance();
        return UnexpectedCharacter;
    }

    /** A slash starts a regular expression unless it follows something that ends an operand. */
    private boolean regexAllowed() {
        // At the start of the text, a slash opens a regular expression.
        if (lastSignificant == null) {
            return true;
        }
        int t = lastSignificant.getType();
        // After an operand, e.g. in x / 2 or (a) / b, the slash is division and goes to the
        // operator run.
        if (t == Identifier || t == NumericLiteral || t == StringLiteral || t == UnterminatedStringLiteral || t == TemplateStringLiteral
                || t == CloseParen || t == CloseBracket || t == CloseBrace || t == RegularExpressionLiteral) {
            return false;
        }
        // The value keywords end an operand as identifiers do, while others such as return or
        // typeof still allow a regex after them.
        if (t == Keyword) {
            String word = lastSignificant.getText();
            return !("this".equals(word) || "null".equals(word) || "true".equals(word) || "false".equals(word)
                    || "undefined".equals(word));
        }
        return true;
    }

    private void advance() {
        int c = _input.LA(1);
        _input.consume();
        if (c == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
    }

    private static boolean isIdentifierStart(int c) {
        return c == '$' || c == '_' || Character.isLetter(c);
    }

    private static boolean isIdentifierPart(int c) {
        return c != CharStream.EOF && (c == '$' || c == '_' || Character.isLetterOrDigit(c));
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getCharPositionInLine() {
        return column;
    }

    @Override
    public void setLine(int line) {
        this.line = line;
    }

    @Override
    public void setCharPositionInLine(int charPositionInLine) {
        this.column = charPositionInLine;
    }

    @Override
    public String[] getRuleNames() {
        return RULE_NAMES;
    }

    @Override
    public String getGrammarFileName() {
        return "JavaScriptLexer";
    }

    @Override
    @Deprecated
    public String[] getTokenNames() {
        return new String[0];
    }

    /** This lexer has no ATN; it scans by hand. */
    @Override
    public ATN getATN() {
        throw new UnsupportedOperationException("JavaScriptLexer scans by hand and has no ATN");
    }
}
