/*
 * Builds thread factories for worker pools. Each call to named makes its own counter, so numbering
 * starts at 1 for each factory, and threads of two pools never share a sequence.
 */
package app.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories for the program's worker pools.
 */
public final class ThreadFactories {

    private ThreadFactories() {
    }

    /** Daemon threads named "name-1", "name-2"..., so they show up clearly in thread dumps. */
    public static ThreadFactory named(String name) {
        // Shared by every thread this factory makes; incrementAndGet keeps the names unique even
        // when threads are created concurrently.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            // Daemon threads do not keep the JVM running after the last non-daemon thread ends.
            thread.setDaemon(true);
            return thread;
        };
    }
}
