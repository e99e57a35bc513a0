/*
 * Callback with no arguments, run once the progress dialog's operation ends.
 */
package app.utils.connman;

/**
 * Told when the operation shown by a progress dialog has finished, whatever its outcome.
 */
@FunctionalInterface
public interface ExecListener {

    void onExecuted();
}
