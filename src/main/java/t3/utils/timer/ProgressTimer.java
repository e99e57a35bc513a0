/*
 * start shows the elapsed time at once, then reschedules tick every 500 ms on the target's
 * display. stop only sets a flag; the next tick sees it and schedules nothing more, leaving the
 * last value shown. Every update passes running as true.
 */
package t3.utils.timer;

import java.time.Duration;
import java.time.LocalDateTime;

import org.eclipse.swt.widgets.Display;

/**
 * Shows the time a running operation has taken so far: the target's elapsed time is updated every
 * half second from the start until the timer is stopped or the target is disposed.
 */
public final class ProgressTimer {

    private static final int TICK_MILLIS = 500;

    /** Something that shows an elapsed time. */
    public interface Target {

        /** @param running true while the operation still runs */
        void setDuration(Duration duration, boolean running);

        boolean isDisposed();

        Display getDisplay();
    }

    private final Target target;
    private final LocalDateTime start;
    /**
     * Volatile because stop may run off the UI thread while tick reads the flag there.
     */
    private volatile boolean stopped;

    private ProgressTimer(Target target, LocalDateTime start) {
        this.target = target;
        this.start = start;
    }

    /** Starts updating the target; call from the UI thread. */
    public static ProgressTimer start(Target target, LocalDateTime start) {
        ProgressTimer timer = new ProgressTimer(target, start);
        timer.tick();
        return timer;
    }

    /** Stops the updates; null is ignored. */
    public static void stop(ProgressTimer timer) {
        if (timer != null) {
            timer.stopped = true;
        }
    }

    private void tick() {
        if (stopped || target.isDisposed()) {
            return;
        }
        // Example: a timer started at 10:00:00 shows 3.5 seconds at a tick at 10:00:03.5.
        target.setDuration(Duration.between(start, LocalDateTime.now()), true);
        // timerExec runs each later tick on the display's UI thread, so those setDuration calls
        // happen there.
        target.getDisplay().timerExec(TICK_MILLIS, this::tick);
    }
}
