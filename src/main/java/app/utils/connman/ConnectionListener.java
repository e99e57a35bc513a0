package app.utils.connman;

/**
 * Receives the progress of one connection operation (connect, test): status lines while it runs,
 * then its outcome, then the end.
 */
public interface ConnectionListener {

    /**
     * A name for what is being reported on, or null.
     */
    String getName();

    /**
     * The outcome: a message, whether it succeeded, the error if it failed, and whether it was
     * cancelled.
     */
    void onComplete(String message, boolean success, Throwable error, boolean cancelled);

    /**
     * A status line while the operation runs, e.g. "Connecting to localhost:27017".
     */
    void onStatus(String status);

    /**
     * The operation is over; no more calls follow.
     */
    void onFinish();
}
