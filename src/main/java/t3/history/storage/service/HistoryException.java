/*
 * Checked exception that HistoryService raises with a message and, when known, the underlying
 * failure.
 */
package t3.history.storage.service;

/**
 * Reading or changing the collection history store failed.
 */
public class HistoryException extends Exception {

    public HistoryException(String message) {
        super(message);
    }

    public HistoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
