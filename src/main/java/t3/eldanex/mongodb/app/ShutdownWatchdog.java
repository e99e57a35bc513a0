/*
 * A daemon thread that sleeps for the timeout and then runs the timeout action once. Interrupting
 * it during the sleep ends it without running the action. Being a daemon, it never keeps the JVM
 * alive by itself.
 */
package t3.eldanex.mongodb.app;

import org.pmw.tinylog.Logger;

/**
 * Ends a shutdown that takes too long: a daemon thread that runs the given action once the
 * timeout has passed, unless the process has ended before.
 */
class ShutdownWatchdog extends Thread {

    private final long timeoutMs;
    private final Runnable onTimeout;

    ShutdownWatchdog(long timeoutMs, Runnable onTimeout) {
        super("shutdown-watchdog");
        this.timeoutMs = timeoutMs;
        this.onTimeout = onTimeout;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // A zero timeout goes straight on to the action.
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            Logger.debug("Shutdown watchdog stopped");
            return;
        }
        onTimeout.run();
    }
}
