package t3.history.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

/**
 * Entry point of the collection history. State kept per signed-in account (open history stores,
 * cached entries) registers a reset hook, and is dropped by {@link #reset()} when the account
 * changes or is cleared.
 */
public final class History {

    private static final List<Runnable> RESET_HOOKS = new CopyOnWriteArrayList<>();

    private History() {
    }

    /**
     * Captures the documents an update is about to change, when the collection history is on for
     * the collection (or the context's capture settings say so).
     *
     * @return a future with the snapshot, empty when nothing was captured
     */
    public static java.util.concurrent.CompletableFuture<java.util.Optional<HistorySnapshot>> captureBefore(
            HistoryEntry entry, java.util.Optional<HistoryContext> context) {
        return ((java.util.concurrent.CompletableFuture<java.util.Optional<t3.capture.CaptureResult>>)
                t3.capture.DataCapture.startIfEnabled(entry.getRequest(), java.util.Optional.empty()))
                .thenApply(result -> result.map(HistorySnapshot::new));
    }

    /** Records the outcome of an update whose documents were captured before. */
    public static void recordAfter(HistoryEntry entry, HistorySnapshot before,
            com.mongodb.client.result.UpdateResult result) {
        t3.capture.DataCapture.onUpdateResult(entry.getRequest(), before.result(), result);
    }

    /** Registers state to drop on {@link #reset()}. */
    public static void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    public static void removeResetHook(Runnable hook) {
        RESET_HOOKS.remove(hook);
    }

    /** Drops the per-account state of the collection history. */
    public static void reset() {
        for (Runnable hook : RESET_HOOKS) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                Logger.warn(e, "Resetting collection history state failed");
            }
        }
    }
}
