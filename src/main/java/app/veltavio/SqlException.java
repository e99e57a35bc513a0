/*
 * A checked exception, so callers must handle it; it carries a message and, where there was one,
 * the underlying cause.
 */
package app.veltavio;

/**
 * A statement of a migration failed on the SQL database (or could not be sent to it).
 */
public class SqlException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public SqlException(String message) {
        super(message);
    }
}
