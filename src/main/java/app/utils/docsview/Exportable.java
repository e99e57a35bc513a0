/*
 * Defines a cancellable background task whose defaults describe one that can always be run and
 * cancelled, never reports finishing or failing, and has an unknown total; implementations
 * override what they track.
 */
package app.utils.docsview;

/**
 * An export that runs in the background (documents to a file or the clipboard): it can be run and cancelled, and
 * tells how far it got.
 */
public interface Exportable extends Runnable {

    @Override
    void run();

    void cancel();

    default boolean canRun() {
        return true;
    }

    default boolean canCancel() {
        return true;
    }

    default boolean isFinished() {
        return false;
    }

    default boolean isFailed() {
        return false;
    }

    /** The number of items to write, or -1 while unknown. */
    default long getTotal() {
        return -1;
    }

    /** The number of items written so far. */
    default long getWritten() {
        return 0;
    }
}
