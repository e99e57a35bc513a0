/*
 * Static helper only: cancel calls TimerTask.cancel when the task is not null.
 */
package t3.utils.scheduling;

import java.util.TimerTask;

/**
 * Helpers for timer tasks.
 */
public final class Timers {

    private Timers() {
    }

    /** Cancels the task; a null task is ignored. */
    public static void cancel(TimerTask task) {
        if (task != null) {
            task.cancel();
        }
    }
}
