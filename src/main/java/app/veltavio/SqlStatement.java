/*
 * Holds one parameterized SQL statement and its values, used in two ways. toSqlString and literal
 * render a script line by replacing each unquoted ? with a literal of the SqlFormat's dialect.
 * execute and bind run it on a live connection, binding the values as JDBC parameters. Both paths
 * treat nulls, dates as UTC, bytes and non-finite doubles in their own way, so a change to one
 * path should be checked against the other.
 */
package app.veltavio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import t3.veltavio.SqlFormat;
import t3.veltavio.tosql.SqlValue;

/**
 * One SQL statement of a migration: its text with a ? for each value, and the values. Run on a
 * database the values are bound as parameters; written to a script they are written as literals of
 * the dialect.
 */
public final class SqlStatement {

    private final String sql;
    private final List<SqlValue> parameters;
    private final SqlFormat format;

    public SqlStatement(String sql, List<SqlValue> parameters, SqlFormat format) {
        this.sql = sql;
        // The values are copied into an unmodifiable list, so later changes to the caller's list
        // do not reach the statement; null gives an empty list.
        this.parameters = parameters == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(parameters));
        this.format = format;
    }

    /** A statement without values, e.g. CREATE TABLE. */
    public SqlStatement(String sql, SqlFormat format) {
        this(sql, null, format);
    }

    public String getSql() {
        return sql;
    }

    public List<SqlValue> getParameters() {
        return parameters;
    }

    /** The statement as a script line: the values written in place of the ?s, ending with ";". */
    public String toSqlString() {
        // The size estimate allows about 8 extra characters per value.
        StringBuilder text = new StringBuilder(sql.length() + parameters.size() * 8);
        int next = 0;
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Quote state flips on every single quote, so a doubled '' inside a string flips twice
            // and the state stays the same.
            if (c == '\'') {
                quoted = !quoted;
            }
            // A ? inside quotes is kept as text, and so are any ?s beyond the number of values;
            // e.g. "INSERT INTO t VALUES (?, 'a?')" with the value 5 gives "INSERT INTO t VALUES
            // (5, 'a?');".
            if (c == '?' && !quoted && next < parameters.size()) {
                text.append(literal(parameters.get(next++)));
            } else {
                text.append(c);
            }
        }
        return text.append(';').toString();
    }

    private String literal(SqlValue value) {
        Object v = value.getValue();
        if (v == null) {
            return "NULL";
        }
        // SQL Server and Oracle get 1 and 0; the other dialects get TRUE and FALSE.
        if (v instanceof Boolean b) {
            return switch (format) {
                case MICROSOFT_SQL_SERVER, ORACLE -> b ? "1" : "0";
                default -> b ? "TRUE" : "FALSE";
            };
        }
        if (v instanceof BigDecimal decimal) {
            // toPlainString avoids exponent notation, e.g. 1E+3 is written as 1000.
            return decimal.toPlainString();
        }
        // NaN and the infinities have no portable literal and are written as NULL; other numbers
        // use their own toString.
        if (v instanceof Double d && (d.isNaN() || d.isInfinite())) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date date) {
            // A new formatter is made for each call because SimpleDateFormat is not safe to share
            // between threads; the UTC zone matches how bind sends dates.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text = "'" + iso.format(date) + "'";
            return switch (format) {
                // PostgreSQL, Oracle and DB2 get a typed literal such as TIMESTAMP '2020-01-01
                // 00:00:00.000'; the others get the quoted text alone.
                case POSTGRESQL, ORACLE, DB2 -> "TIMESTAMP " + text;
                default -> text;
            };
        }
        if (v instanceof byte[] bytes) {
            // Bytes become lowercase hex, e.g. {0x0A, 0xFF} gives "0aff", wrapped in each
            // dialect's own binary literal syntax.
            String hex = HexFormat.of().formatHex(bytes);
            return switch (format) {
                case MYSQL -> "X'" + hex + "'";
                case POSTGRESQL -> "'\\x" + hex + "'::bytea";
                case MICROSOFT_SQL_SERVER -> "0x" + hex;
                case ORACLE -> "HEXTORAW('" + hex + "')";
                case DB2 -> "BLOB(X'" + hex + "')";
            };
        }
        // Any other value is written as quoted text, with its single quotes doubled, e.g. O'Brien
        // gives 'O''Brien'.
        String text = v.toString().replace("'", "''");
        if (format == SqlFormat.MYSQL) {
            // MySQL treats a backslash in a string literal as an escape by default, so backslashes
            // are doubled.
            text = text.replace("\\", "\\\\");
        }
        // The N prefix makes SQL Server read the text as Unicode.
        return (format == SqlFormat.MICROSOFT_SQL_SERVER ? "N'" : "'") + text + "'";
    }

    /** Runs the statement on the connection with its values bound as parameters. */
    public void execute(Connection connection) throws SQLException {
        // A statement without values is sent as a plain Statement, with no prepare step.
        if (parameters.isEmpty()) {
            try (var statement = connection.createStatement()) {
                statement.execute(sql);
            }
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement);
            statement.execute();
        }
    }

    /** Binds the values to the prepared statement of this statement's text. */
    public void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            SqlValue parameter = parameters.get(i);
            Object v = parameter.getValue();
            int index = i + 1;
            if (v == null) {
                // A null value needs a JDBC type for setNull, and sqlType supplies it from the
                // value's declared type.
                statement.setNull(index, sqlType(parameter));
            } else if (v instanceof Date date) {
                // Dates are bound through a UTC calendar, matching the UTC text that literal
                // writes.
                statement.setTimestamp(index, new Timestamp(date.getTime()), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            } else if (v instanceof byte[] bytes) {
                statement.setBytes(index, bytes);
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite()) && format != SqlFormat.POSTGRESQL) {
                statement.setNull(index, Types.DOUBLE);
            } else {
                statement.setObject(index, v);
            }
        }
    }

    /**
     * Maps the declared SqlValue type to a java.sql.Types code; BYTES and BINARY both map to
     * VARBINARY.
     */
    private static int sqlType(SqlValue value) {
        return switch (value.getType()) {
            case STRING -> Types.VARCHAR;
            case TEXT -> Types.LONGVARCHAR;
            case INTEGER -> Types.INTEGER;
            case LONG -> Types.BIGINT;
            case DOUBLE -> Types.DOUBLE;
            case DECIMAL -> Types.DECIMAL;
            case BOOLEAN -> Types.BOOLEAN;
            case DATE -> Types.TIMESTAMP;
            case BYTES, BINARY -> Types.VARBINARY;
        };
    }

    @Override
    public String toString() {
        return toSqlString();
    }
}
