/*
 * An unchecked wrapper for read failures.
 */
package t3.utils.mongo.data;

/**
 * A failure while reading documents from a data source (database, file or list); unchecked, so
 * cursors can report it from hasNext and next.
 */
public class DataException extends RuntimeException {

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataException(Throwable cause) {
        // Takes the cause's message as its own; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
