/*
 * Worker threads that are daemons, are named, and log uncaught exceptions. factory() builds
 * numbered threads for executors.
 */
package app.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.pmw.tinylog.Logger;

/**
 * A daemon worker thread with a readable name that logs any exception escaping its task.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable task, String name) {
        super(task, name);
        // Daemon threads never keep the JVM alive at exit.
        setDaemon(true);
        // Exceptions escaping the task are logged at error level, with the thread's name.
        setUncaughtExceptionHandler((thread, e) ->
                Logger.error(e, "Unhandled exception in thread '" + thread.getName() + "'."));
    }

    /**
     * Thread factory for executors: threads are named "name-1", "name-2", ... in creation order.
     */
    public static ThreadFactory factory(String name) {
        // Each factory has its own counter, so two factories with the same name both start at
        // "name-1".
        final AtomicInteger counter = new AtomicInteger();
        return task -> new NamedThread(task, name + "-" + counter.incrementAndGet());
    }
}
