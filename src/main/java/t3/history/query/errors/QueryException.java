/*
 * Checked exception carrying a message and, optionally, the underlying cause of a failed read.
 */
package t3.history.query.errors;

/**
 * Reading the documents of a collection history entry, or the live documents it is compared with,
 * failed.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
