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
