/*
 * Unchecked error that carries only a message, for SQL text that parsed but cannot be run as
 * asked.
 */
package t3.utils.sql.parse.errors;

/**
 * A SQL text that parsed but cannot be run as asked (for example a selection holding more than
 * one statement).
 */
public class SqlStatementException extends RuntimeException {

    public SqlStatementException(String message) {
        super(message);
    }
}
