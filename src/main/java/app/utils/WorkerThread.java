/*
 * Creates a daemon thread that runs one task under the given name. Any exception that escapes the
 * task goes to this thread's own uncaught-exception handler, which logs it together with the
 * thread name.
 */
package app.utils;

import org.pmw.tinylog.Logger;

/** A named daemon thread for one piece of background work; an uncaught failure is logged. */
public class WorkerThread extends Thread {

    public WorkerThread(Runnable task, String name) {
        super(task, name);
        setDaemon(true);
        setUncaughtExceptionHandler((t, e) -> Logger.error(e, "Background work {} failed", t.getName()));
    }
}
