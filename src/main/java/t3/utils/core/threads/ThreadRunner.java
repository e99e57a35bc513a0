/*
 * Hands Runnables to one shared cached thread pool whose threads come from the NamedThread
 * factory, wrapping each one so that a RuntimeException is logged instead of escaping.
 */
package t3.utils.core.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;

/**
 * Runs short background jobs of the start-up (checks, clean-ups) on daemon threads, so they never
 * keep the program alive.
 */
public final class ThreadRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool(NamedThread.factory("background"));

    private ThreadRunner() {
    }

    /**
     * Runs the task on a background thread; a failure is logged.
     */
    public static void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // Only RuntimeException is logged here; Errors pass on to the pool thread.
                Logger.error(e, "Background task failed");
            }
        });
    }
}
