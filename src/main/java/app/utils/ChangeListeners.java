/*
 * Holds licence change listeners and runs them in the order they were added when fireChange is
 * called.
 */
package app.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

/**
 * Listeners told when the licence state changes.
 */
public final class ChangeListeners {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Runs every listener; a failing listener is logged and the others still run.
     */
    void fireChange() {
        // The loop iterates a snapshot, so a listener added during a run waits for the next fire.
        // Only RuntimeException is caught, so an Error still stops the loop.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                Logger.error(e, "Licence change listener failed.");
            }
        }
    }
}
