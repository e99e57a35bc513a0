/*
 * Runs recurring jobs on one scheduled executor held by the shared updater. start creates the
 * executor, but only on the first call. schedule then queues a job to run 30 seconds later and
 * every 24 hours after that. stop discards the executor, and calling schedule before start or
 * after stop throws.
 */
package t3.utils.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;

/**
 * Background services of the update check.
 */
public final class UpdateServices {

    /** Runs the scheduled update checks: shortly after start, then every day. */
    public static final Updater updater = new Updater();

    private UpdateServices() {
    }

    /**
     * Runs jobs after a start delay and then at a fixed interval, on one daemon thread.
     */
    public static final class Updater {

        static final long FIRST_DELAY_SECONDS = 30;
        static final long INTERVAL_HOURS = 24;

        private ScheduledExecutorService executor;

        public synchronized void start() {
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor(NamedThread.factory("updater"));
            }
        }

        /**
         * Runs the job 30 s from now and then daily; a failing run is logged.
         */
        public synchronized void schedule(Runnable job) {
            if (executor == null) {
                throw new IllegalStateException("The updater is not started");
            }
            // The fixed delay counts the 86,400 seconds from the end of one run to the start of
            // the next. The catch matters because an exception escaping a run would cancel every
            // later run of the job.
            executor.scheduleWithFixedDelay(() -> {
                try {
                    job.run();
                } catch (RuntimeException e) {
                    Logger.error(e, "Scheduled update job failed");
                }
            }, FIRST_DELAY_SECONDS, TimeUnit.HOURS.toSeconds(INTERVAL_HOURS), TimeUnit.SECONDS);
        }

        public synchronized void stop() {
            if (executor != null) {
                // Interrupts a running job and drops all schedules; after a new start, jobs must
                // be scheduled again on the new executor.
                executor.shutdownNow();
                executor = null;
            }
        }
    }
}
