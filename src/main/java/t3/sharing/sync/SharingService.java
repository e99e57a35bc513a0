/*
 * Singleton that periodically marks the shared folder cache outdated and reads it again, on one
 * daemon scheduler thread. restart and stop are synchronised on the instance, so at most one
 * schedule exists at a time. Nothing is scheduled while the team sharing feature flag is off.
 */
package t3.sharing.sync;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import t3.n.cache.SharedFolderCache;

/**
 * Keeps the shared folders of team sharing in step with the sharing service: while it runs, the
 * folder cache is read again now and then (every {@link #PERIOD_MINUTES} minutes), so folders
 * shared by others appear without a restart.
 */
public final class SharingService {

    public static final SharingService INSTANCE = new SharingService();

    static final long PERIOD_MINUTES = 5;

    /**
     * A single daemon thread means runs never overlap, and the scheduler doesn't keep the JVM
     * alive on exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Team sharing sync");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> schedule;

    private SharingService() {
    }

    /** (Re)starts the synchronisation: the first run after the delay (ms), then periodically. */
    public synchronized void restart(long delayMillis) {
        // Stopping first means a restart while the flag is off leaves synchronisation stopped.
        stop();
        if (!FeatureFlag.TEAM_SHARING.isEnabled()) {
            return;
        }
        // A fixed delay counts from the end of one run, so a slow read pushes the next one back.
        // For example, a delay of 0 runs at once and then every 300000 ms.
        schedule = scheduler.scheduleWithFixedDelay(this::synchronise, delayMillis,
                TimeUnit.MINUTES.toMillis(PERIOD_MINUTES), TimeUnit.MILLISECONDS);
    }

    /** Stops synchronising. */
    public synchronized void stop() {
        if (schedule != null) {
            // Passing false lets a run already in progress finish.
            schedule.cancel(false);
            schedule = null;
        }
    }

    public synchronized boolean isRunning() {
        // The future also counts as done after a cancel or after a run that threw, so either ends
        // the running state.
        return schedule != null && !schedule.isDone();
    }

    private void synchronise() {
        // A periodic task that throws is never run again, so runtime failures are caught and
        // logged to keep later runs coming.
        try {
            SharedFolderCache.INSTANCE.setCacheOutdated();
            SharedFolderCache.INSTANCE.getSharedFolders();
        } catch (RuntimeException e) {
            Logger.warn(e, "Synchronising shared folders failed");
        }
    }
}
