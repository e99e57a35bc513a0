/*
 * Tracks one background start as a ConnectionListener: status lines arrive through onStatus, the
 * outcome through onComplete, and the end through onFinish, which marks the task finished. A
 * cancel action registered beforehand runs at most once, and only while the task is not finished.
 * The status list is guarded by the object's monitor, while the outcome, error and cancel action
 * are volatile, so the task's thread can write them and another thread can read them.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.intellishell.ShellTaskOptions;

/**
 * Follows one background start (e.g. of a MongoDB Shell session): it keeps the status lines
 * reported while the task runs and its outcome, can cancel the task, and sums up a failure for
 * the user.
 */
public class TaskMonitor implements ConnectionListener {

    private final String name;
    private final boolean silent;
    private final List<String> statusLines = new ArrayList<>();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean finished = new AtomicBoolean();
    private volatile Runnable cancelAction;
    private volatile String outcome;
    private volatile Throwable error;

    public TaskMonitor(ShellTaskOptions options) {
        // Without options the task gets a fixed default name and is not silent.
        this.name = options == null ? "MongoDB Shell" : options.getName();
        this.silent = options != null && options.isSilent();
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isSilent() {
        return silent;
    }

    /** What runs when the task is cancelled. */
    public void setCancelAction(Runnable action) {
        this.cancelAction = action;
    }

    /** Cancels the task (once) while it runs. */
    public void cancel() {
        // compareAndSet lets only the first of several concurrent calls through, and after
        // complete() no call gets through at all.
        if (finished.get() || !cancelled.compareAndSet(false, true)) {
            return;
        }
        // Read once into a local so that a concurrent setCancelAction cannot change it between the
        // null check and the run.
        Runnable action = cancelAction;
        if (action != null) {
            action.run();
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public synchronized void onStatus(String status) {
        statusLines.add(status);
        Logger.debug("{}: {}", name, status);
    }

    public synchronized List<String> getStatusLines() {
        // A copy, so callers can iterate it while new lines are still being added.
        return new ArrayList<>(statusLines);
    }

    /** A line telling the user what failed, naming the step the task was at. */
    public synchronized String getErrorSummary() {
        // The last status line is the step reached. For example, the lines Connecting then
        // Authenticating give "Could not start <name> (Authenticating)", and no lines give no
        // parenthesis.
        String step = statusLines.isEmpty() ? null : statusLines.get(statusLines.size() - 1);
        return "Could not start " + name + (step == null ? "" : " (" + step + ")");
    }

    @Override
    public void onComplete(String message, boolean success, Throwable error, boolean cancelled) {
        reportError(message, success, error, cancelled);
    }

    /** Records the outcome; failures are logged with their cause. */
    public void reportError(String message, boolean success, Throwable error, boolean cancelled) {
        this.outcome = message;
        this.error = error;
        // A cancelled outcome sets the flag, but a later outcome never clears it.
        if (cancelled) {
            this.cancelled.set(true);
        }
        if (success) {
            Logger.info("{}: {}", name, message);
        } else if (error != null) {
            Logger.warn(error, "{}: {}", name, message);
        } else {
            Logger.warn("{}: {}", name, message);
        }
    }

    public String getOutcome() {
        return outcome;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void onFinish() {
        complete();
    }

    /** The task is over; cancelling has no effect afterwards. */
    public void complete() {
        finished.set(true);
    }

    public boolean isFinished() {
        return finished.get();
    }
}
