/*
 * Signals a cancelled operation as a UserCanceledException, so code that catches that type also
 * catches this one; the no-argument form uses a fixed message.
 */
package app.utils;

/**
 * A running operation was cancelled before it finished, by the user or by a newer request.
 */
public class OperationCancelledException extends UserCanceledException {

    public OperationCancelledException() {
        super("Operation cancelled");
    }

    public OperationCancelledException(String message) {
        super(message);
    }
}
