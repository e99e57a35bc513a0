/*
 * Holds one process-wide cached thread pool for background work; BACKGROUND and sharedExecutor are
 * the same pool. Threads come from daemonFactory: they are daemon threads, so they never keep the
 * JVM running on exit, and an exception escaping a task is logged with the thread's name.
 */
package t3.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.pmw.tinylog.Logger;

/** Shared application executors for background work that must not block the UI thread. */
public final class AppExecutors {

    /** Cached pool of daemon threads for background work (saving, loading, remote calls). */
    public static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemonFactory("app-background"));

    /** The shared executor handed to long-lived services; the same pool as {@link #BACKGROUND}. */
    public static final Executor sharedExecutor = BACKGROUND;

    private AppExecutors() {
    }

    private static ThreadFactory daemonFactory(String prefix) {
        // There is one counter per factory, so threads are numbered from 1 for each prefix, e.g.
        // app-background-1, then app-background-2.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> Logger.error(e, "Uncaught exception in {}", t.getName()));
            return thread;
        };
    }
}
