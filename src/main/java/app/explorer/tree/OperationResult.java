/*
 * An immutable outcome, success or failure, with a message, built only through the two factories.
 */
package app.explorer.tree;

/**
 * The outcome of an operation run from the resource tree: whether it worked and the message to
 * show.
 */
public final class OperationResult {

    private final boolean success;
    private final String message;

    /**
     * Private so that every result comes from success or failure, and the flag always matches the
     * factory used.
     */
    private OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static OperationResult success(String message) {
        return new OperationResult(true, message);
    }

    public static OperationResult failure(String message) {
        return new OperationResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
