/*
 * Recursive-descent parser that turns SQL text into ContextOwner statement objects. The
 * constructor tokenizes the whole text once. Every helper then advances the cursor pos as it
 * consumes tokens and relies on the END token that always closes the list. parseAll loops over
 * semicolon-separated statements, and parseStatement reads each clause in a fixed order, using the
 * condition methods (OR above AND above NOT above a single predicate) for WHERE and HAVING. Errors
 * are SqlParseExceptions carrying the text offset of the offending token, and Statements lets a
 * caller pick the statement under the caret.
 */
package t3.utils.sql.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bson.types.ObjectId;

import t3.utils.errors.SqlParseException;
import t3.utils.sql.parse.SqlExpression.Aggregate;
import t3.utils.sql.parse.SqlExpression.Condition;
import t3.utils.sql.parse.SqlExpression.Field;
import t3.utils.sql.parse.SqlExpression.Literal;
import t3.utils.sql.parse.SqlExpression.Operand;
import t3.utils.sql.parse.SqlTokenizer.Kind;
import t3.utils.sql.parse.SqlTokenizer.Token;

/**
 * Parses the SQL of the SQL tab: SELECT statements separated by semicolons.
 *
 * <pre>
 * SELECT [DISTINCT] * | item [[AS] alias], ... FROM collection
 *   [WHERE condition] [GROUP BY field, ...] [HAVING condition]
 *   [ORDER BY item [ASC|DESC], ...] [LIMIT n [OFFSET m] | LIMIT m, n] [OFFSET m]
 * </pre>
 *
 * Items are fields or COUNT/SUM/AVG/MIN/MAX calls; conditions use = != &lt;&gt; &lt; &lt;= &gt; &gt;=,
 * [NOT] IN (...), [NOT] LIKE, IS [NOT] NULL, [NOT] BETWEEN, AND, OR, NOT and parentheses.
 */
public final class SqlParser {

    /** The statements of a parsed text, in order. */
    public static final class Statements {

        /**
         * Kept in text order, which statementAt relies on when it scans for the caret offset.
         */
        private final List<ContextOwner> statements;

        Statements(List<ContextOwner> statements) {
            this.statements = statements;
        }

        public int size() {
            return statements.size();
        }

        /**
         * The statement at a caret offset: the one whose text holds the offset, else the last one
         * before it, else the first.
         */
        public ContextOwner statementAt(int offset) throws SqlParseException {
            // Empty or all-semicolon text parses to no statements; the error position is clamped
            // to 0 for a negative offset.
            if (statements.isEmpty()) {
                throw new SqlParseException("There is no SQL statement to run", Math.max(0, offset));
            }
            // Worked example with statements spanning [0,20) and [22,40). Offset 21 lies between
            // them: the first has start 0 ≤ 21 and is kept, and the second starts at 22 > 21. The
            // loop stops at the second since 21 < 40, so the first is returned. Offset 100 keeps
            // updating to the last statement, and a negative offset keeps the initial first.
            ContextOwner found = statements.get(0);
            for (ContextOwner statement : statements) {
                if (statement.getStart() <= offset) {
                    found = statement;
                }
                if (offset < statement.getEnd()) {
                    break;
                }
            }
            return found;
        }

        public List<ContextOwner> all() {
            // Returns an unmodifiable copy, so callers cannot change this list.
            return List.copyOf(statements);
        }
    }

    /**
     * These words become aggregate calls only when followed by '('. They are not keywords, so they
     * still work as field names.
     */
    private static final List<String> FUNCTIONS = List.of("COUNT", "SUM", "AVG", "MIN", "MAX");

    private final String text;
    private final List<Token> tokens;
    /**
     * Index of the next unread token; next() never moves it past the final END token.
     */
    private int pos;

    private SqlParser(String text) throws SqlParseException {
        this.text = text;
        // Tokenizing up front means a lexical error aborts the whole parse before any statement is
        // read.
        this.tokens = SqlTokenizer.tokenize(text);
    }

    /** Parses every statement of the text. */
    public static Statements parse(String text) throws SqlParseException {
        // Null text is treated as empty and yields zero statements.
        SqlParser parser = new SqlParser(text == null ? "" : text);
        return new Statements(parser.parseAll());
    }

    private List<ContextOwner> parseAll() throws SqlParseException {
        List<ContextOwner> result = new ArrayList<>();
        // Leading or repeated semicolons are skipped, so ';;' produces no empty statements.
        while (peek().kind() != Kind.END) {
            if (peek().is(";")) {
                pos++;
                continue;
            }
            result.add(parseStatement());
        }
        return result;
    }

    private ContextOwner parseStatement() throws SqlParseException {
        // Kept so that the statement's text and range start at SELECT, and so that whole-statement
        // errors point there.
        Token first = peek();
        expectKeyword("SELECT");
        boolean distinct = acceptKeyword("DISTINCT");
        List<ContextOwner.SelectItem> items = new ArrayList<>();
        // SELECT * consumes the star and leaves items empty, which is how * is recorded.
        if (peek().is("*")) {
            pos++;
        } else {
            do {
                items.add(parseSelectItem());
            } while (accept(","));
        }
        expectKeyword("FROM");
        String collection = parseName("collection name");

        ContextOwner statement;
        Condition where = null;
        List<String> groupBy = new ArrayList<>();
        Condition having = null;
        List<ContextOwner.OrderItem> orderBy = new ArrayList<>();
        // Both stay 0 when LIMIT and OFFSET are absent.
        int limit = 0;
        int skip = 0;
        // Clauses are optional but accepted only in this order: in ORDER BY x WHERE ..., the WHERE
        // is left unread and trips the unexpected-token check below. WHERE is parsed with
        // aggregates disallowed.
        if (acceptKeyword("WHERE")) {
            where = parseCondition(false);
        }
        if (acceptKeyword("GROUP")) {
            expectKeyword("BY");
            do {
                groupBy.add(parseName("field name"));
            } while (accept(","));
        }
        if (acceptKeyword("HAVING")) {
            // HAVING may use aggregate calls, unlike WHERE.
            having = parseCondition(true);
        }
        if (acceptKeyword("ORDER")) {
            expectKeyword("BY");
            do {
                // A leading number token is read as a 1-based select-list position; anything else,
                // aggregates included, goes through parseOperand.
                Operand operand = peek().kind() == Kind.NUMBER ? new Literal(parseNumber(next())) : parseOperand(true);
                // A literal here must be a number within 1..items.size(): -1 and 'x' are both
                // rejected. With SELECT * the item list is empty, so every position fails.
                if (operand instanceof Literal literal) {
                    if (!(literal.value() instanceof Number number)) {
                        throw error("ORDER BY needs a field or a position number", previous());
                    }
                    int index = number.intValue();
                    if (index < 1 || index > items.size()) {
                        throw error("ORDER BY position " + index + " is not in the select list", previous());
                    }
                }
                // ASC is optional and the default.
                boolean ascending = true;
                if (acceptKeyword("DESC")) {
                    ascending = false;
                } else {
                    acceptKeyword("ASC");
                }
                orderBy.add(new ContextOwner.OrderItem(operand, ascending));
            } while (accept(","));
        }
        if (acceptKeyword("LIMIT")) {
            limit = parseCount();
            // In the two-number form LIMIT m, n the first number becomes the skip: LIMIT 10, 5
            // gives skip 10 and limit 5.
            if (accept(",")) {
                skip = limit;
                limit = parseCount();
            }
        }
        // A following OFFSET overrides a skip already set by LIMIT m, n.
        if (acceptKeyword("OFFSET")) {
            skip = parseCount();
        }
        // last is the final token of the statement itself: the statement text stops there, while
        // end also covers a following semicolon.
        Token last = previous();
        int end = last.end();
        if (peek().is(";")) {
            end = next().end();
        } else if (peek().kind() != Kind.END) {
            throw error("Unexpected '" + peek().text() + "'", peek());
        }
        statement = new ContextOwner(text.substring(first.start(), last.end()), first.start(), end);
        statement.collection = collection;
        statement.distinct = distinct;
        statement.items.addAll(items);
        statement.where = where;
        statement.groupBy.addAll(groupBy);
        statement.having = having;
        statement.orderBy.addAll(orderBy);
        statement.limit = limit;
        statement.skip = skip;
        // Checked after the statement is built; SELECT DISTINCT * is refused.
        if (distinct && items.isEmpty()) {
            throw error("SELECT DISTINCT needs a list of fields", first);
        }
        checkGrouping(statement, first);
        return statement;
    }

    /** With GROUP BY, plain fields of the select list must be grouped. */
    private void checkGrouping(ContextOwner statement, Token at) throws SqlParseException {
        // Grouping applies when there is a GROUP BY or any aggregate item. Example: SELECT city,
        // COUNT(*) FROM t with no GROUP BY fails on city. Paths are compared exactly, so City and
        // city differ.
        boolean aggregated = !statement.groupBy.isEmpty()
                || statement.items.stream().anyMatch(item -> item.operand() instanceof Aggregate);
        if (!aggregated) {
            return;
        }
        for (ContextOwner.SelectItem item : statement.items) {
            if (item.operand() instanceof Field field && !statement.groupBy.contains(field.path())) {
                throw error("Field '" + field.path() + "' must appear in GROUP BY or in an aggregate function", at);
            }
        }
    }

    private ContextOwner.SelectItem parseSelectItem() throws SqlParseException {
        Operand operand = parseOperand(true);
        // Constant items are refused after parsing, and previous() points at the literal's last
        // token.
        if (operand instanceof Literal) {
            throw error("Constants are not supported in the select list", previous());
        }
        String alias = null;
        if (acceptKeyword("AS")) {
            alias = parseName("alias");
        } else if (peek().kind() == Kind.QUOTED_NAME || (peek().kind() == Kind.NAME && !SqlTokenizer.isKeyword(peek().text()))) {
            alias = parseName("alias");
        }
        return new ContextOwner.SelectItem(operand, alias);
    }

    // conditions ------------------------------------------------------------

    private Condition parseCondition(boolean aggregatesAllowed) throws SqlParseException {
        // OR binds loosest: a = 1 OR b = 2 AND c = 3 parses as Or[a = 1, And[b = 2, c = 3]]. A
        // single part is returned unwrapped so no one-element Or is built.
        List<Condition> parts = new ArrayList<>();
        parts.add(parseAnd(aggregatesAllowed));
        while (acceptKeyword("OR")) {
            parts.add(parseAnd(aggregatesAllowed));
        }
        return parts.size() == 1 ? parts.get(0) : new SqlExpression.Or(parts);
    }

    /**
     * Same shape as parseCondition, one precedence level tighter.
     */
    private Condition parseAnd(boolean aggregatesAllowed) throws SqlParseException {
        List<Condition> parts = new ArrayList<>();
        parts.add(parseNot(aggregatesAllowed));
        while (acceptKeyword("AND")) {
            parts.add(parseNot(aggregatesAllowed));
        }
        return parts.size() == 1 ? parts.get(0) : new SqlExpression.And(parts);
    }

    private Condition parseNot(boolean aggregatesAllowed) throws SqlParseException {
        if (acceptKeyword("NOT")) {
            // NOT recurses on itself, so NOT NOT x nests two Not nodes.
            return new SqlExpression.Not(parseNot(aggregatesAllowed));
        }
        // A parenthesis restarts at the OR level, so grouping overrides precedence; the matching
        // ')' is required.
        if (peek().is("(")) {
            pos++;
            Condition inner = parseCondition(aggregatesAllowed);
            expect(")");
            return inner;
        }
        return parsePredicate(aggregatesAllowed);
    }

    private Condition parsePredicate(boolean aggregatesAllowed) throws SqlParseException {
        Operand left = parseOperand(aggregatesAllowed);
        if (acceptKeyword("IS")) {
            // IS [NOT] NULL is tested first because its NOT comes after IS rather than before the
            // operator.
            boolean negated = acceptKeyword("NOT");
            expectKeyword("NULL");
            return new SqlExpression.IsNull(left, negated);
        }
        // A NOT here can only belong to IN, LIKE or BETWEEN; anything else after it is rejected
        // below.
        boolean negated = acceptKeyword("NOT");
        if (acceptKeyword("IN")) {
            expect("(");
            // IN takes at least one value, literals only, and NULL is allowed.
            List<Object> values = new ArrayList<>();
            do {
                values.add(parseLiteral());
            } while (accept(","));
            expect(")");
            return new SqlExpression.In(left, values, negated);
        }
        if (acceptKeyword("LIKE")) {
            // next() stays on END, so a missing pattern yields the END token and the error points
            // at the end of the text.
            Token pattern = next();
            if (pattern.kind() != Kind.STRING) {
                throw error("LIKE needs a string pattern", pattern);
            }
            return new SqlExpression.Like(left, pattern.text(), negated);
        }
        // The AND inside BETWEEN is consumed here, so x BETWEEN 1 AND 5 AND y = 2 reaches parseAnd
        // as two parts.
        if (acceptKeyword("BETWEEN")) {
            Object low = parseLiteral();
            expectKeyword("AND");
            Object high = parseLiteral();
            return new SqlExpression.Between(left, low, high, negated);
        }
        if (negated) {
            throw error("Expected IN, LIKE or BETWEEN after NOT", peek());
        }
        Token op = next();
        // Only these seven operators are allowed; the tokenizer has already turned == into =.
        if (op.kind() != Kind.SYMBOL || !List.of("=", "!=", "<>", "<", "<=", ">", ">=").contains(op.text())) {
            throw error("Expected a comparison operator but found '" + op.text() + "'", op);
        }
        Operand right = parseOperand(aggregatesAllowed);
        return new SqlExpression.Compare(left, op.text(), right);
    }

    // operands --------------------------------------------------------------

    private Operand parseOperand(boolean aggregatesAllowed) throws SqlParseException {
        Token token = peek();
        // A function name counts as an aggregate only when the next token is '(', so count alone
        // is a field. Reading pos + 1 stays in range because a NAME token is never the final END
        // token.
        if (token.kind() == Kind.NAME && FUNCTIONS.contains(token.text().toUpperCase(Locale.ROOT))
                && tokens.get(pos + 1).is("(")) {
            if (!aggregatesAllowed) {
                throw error("Aggregate functions are not allowed here", token);
            }
            // Skips the function name and the '('.
            pos += 2;
            String field = null;
            boolean distinct = false;
            // Only COUNT accepts *, and its field stays null, which Aggregate treats as COUNT(*).
            if (peek().is("*")) {
                if (!token.text().equalsIgnoreCase("COUNT")) {
                    throw error(token.text().toUpperCase(Locale.ROOT) + "(*) is not supported", peek());
                }
                pos++;
            } else {
                // DISTINCT goes inside the parentheses, as in COUNT(DISTINCT city).
                distinct = acceptKeyword("DISTINCT");
                field = parseName("field name");
            }
            expect(")");
            // The upper-cased name gives later checks a single spelling to compare.
            return new Aggregate(token.text().toUpperCase(Locale.ROOT), field, distinct);
        }
        if (isLiteralStart(token)) {
            return new Literal(parseLiteral());
        }
        return new Field(parseName("field name"));
    }

    private boolean isLiteralStart(Token token) {
        // A sign counts as the start of a literal, so -x is not read as a field and fails in
        // parseLiteral with Expected a number.
        if (token.kind() == Kind.STRING || token.kind() == Kind.NUMBER || token.is("-") || token.is("+")) {
            return true;
        }
        if (token.kind() != Kind.NAME) {
            return false;
        }
        String word = token.text().toUpperCase(Locale.ROOT);
        // ObjectId is a literal only when written as ObjectId(...); without the parenthesis the
        // word stays a field name. pos + 1 exists because this token is a NAME.
        return word.equals("TRUE") || word.equals("FALSE") || word.equals("NULL")
                || (word.equals("OBJECTID") && tokens.get(pos + 1).is("("));
    }

    private Object parseLiteral() throws SqlParseException {
        Token token = next();
        if (token.kind() == Kind.STRING) {
            return token.text();
        }
        if (token.is("-") || token.is("+")) {
            Token number = next();
            if (number.kind() != Kind.NUMBER) {
                throw error("Expected a number", number);
            }
            Number value = parseNumber(number);
            // Unary plus returns the value unchanged.
            if (token.is("+")) {
                return value;
            }
            // Negation keeps the type parseNumber chose: 5 gives Integer -5, 3000000000 gives a
            // Long and 1.5 gives Double -1.5. 2147483648 is already a Long, so -2147483648 stays a
            // Long.
            if (value instanceof Integer i) {
                return -i;
            }
            return value instanceof Long l ? (Object) (-l) : (Object) (-value.doubleValue());
        }
        if (token.kind() == Kind.NUMBER) {
            return parseNumber(token);
        }
        if (token.kind() == Kind.NAME) {
            switch (token.text().toUpperCase(Locale.ROOT)) {
                case "TRUE":
                    return Boolean.TRUE;
                case "FALSE":
                    return Boolean.FALSE;
                case "NULL":
                    // SQL NULL becomes Java null, so any list holding literals must accept null
                    // elements.
                    return null;
                case "OBJECTID":
                    expect("(");
                    Token hex = next();
                    // The string must pass ObjectId.isValid before the ObjectId constructor is
                    // called.
                    if (hex.kind() != Kind.STRING || !ObjectId.isValid(hex.text())) {
                        throw error("ObjectId needs a 24 digit hex string", hex);
                    }
                    expect(")");
                    return new ObjectId(hex.text());
                default:
                    break;
            }
        }
        throw error("Expected a value but found '" + token.text() + "'", token);
    }

    private Number parseNumber(Token token) throws SqlParseException {
        String digits = token.text();
        try {
            // A dot or an exponent gives a Double (1e3 gives 1000.0). Otherwise the text is read
            // as a long and narrowed to Integer when it fits: 42 gives an Integer, 5000000000 a
            // Long.
            if (digits.contains(".") || digits.contains("e") || digits.contains("E")) {
                return Double.parseDouble(digits);
            }
            long value = Long.parseLong(digits);
            return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Number) (int) value : (Number) value;
        } catch (NumberFormatException e) {
            throw error("Invalid number '" + digits + "'", token);
        }
    }

    private int parseCount() throws SqlParseException {
        Token token = next();
        // Signs are separate symbol tokens, so a negative count fails here. The check looks only
        // for '.', so 1e3 gets through and yields 1000.
        if (token.kind() != Kind.NUMBER || token.text().contains(".")) {
            throw error("Expected a whole number but found '" + token.text() + "'", token);
        }
        return parseNumber(token).intValue();
    }

    /** A name, possibly dotted (a.b.c) and with quoted parts. */
    private String parseName(String what) throws SqlParseException {
        StringBuilder name = new StringBuilder();
        while (true) {
            Token token = next();
            // Keywords cannot be bare names, but bracketed or quoted names can hold any text:
            // [order].total gives order.total.
            boolean plain = token.kind() == Kind.NAME && !SqlTokenizer.isKeyword(token.text());
            if (!plain && token.kind() != Kind.QUOTED_NAME) {
                throw error("Expected a " + what + " but found " + (token.kind() == Kind.END ? "the end of the statement" : "'" + token.text() + "'"), token);
            }
            name.append(token.text());
            // the dot must touch both parts: a.b, not "a . b"
            if (peek().is(".") && peek().start() == token.end()) {
                name.append('.');
                pos++;
                continue;
            }
            return name.toString();
        }
    }

    // tokens ----------------------------------------------------------------

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        // At END the cursor stays put, so reading past the end keeps returning END and peek()
        // never goes out of range.
        Token token = tokens.get(pos);
        if (token.kind() != Kind.END) {
            pos++;
        }
        return token;
    }

    private Token previous() {
        // Clamped to the first token when nothing has been read yet.
        return tokens.get(Math.max(0, pos - 1));
    }

    private boolean accept(String symbol) {
        // Only SYMBOL tokens match, so a name or quoted text with the same spelling is never taken
        // as punctuation.
        if (peek().is(symbol) && peek().kind() == Kind.SYMBOL) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptKeyword(String keyword) {
        // Case-insensitive and limited to NAME tokens, so [WHERE] or 'WHERE' is never read as a
        // keyword.
        if (peek().kind() == Kind.NAME && peek().text().equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) throws SqlParseException {
        if (!accept(symbol)) {
            throw error("Expected '" + symbol + "' but found " + describe(peek()), peek());
        }
    }

    private void expectKeyword(String keyword) throws SqlParseException {
        if (!acceptKeyword(keyword)) {
            throw error("Expected " + keyword + " but found " + describe(peek()), peek());
        }
    }

    private static String describe(Token token) {
        return token.kind() == Kind.END ? "the end of the text" : "'" + token.text() + "'";
    }

    private static SqlParseException error(String message, Token at) {
        // The offset appears in the message and is also passed to the exception on its own.
        return new SqlParseException(message + " (position " + at.start() + ")", at.start());
    }
}
