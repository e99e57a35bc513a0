package app.utils;

/**
 * A tab that may refuse to close, e.g. while an operation it started still runs.
 */
public interface CloseGuard {

    /** Asks the user when needed; true when the tab may close. */
    boolean canClose();

    /**
     * Asks the user whether to stop what runs and close; sets options.enabled when closing is
     * refused.
     */
    void confirmClose(SearchOptions options);
}
