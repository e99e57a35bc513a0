/*
 * Pairs the future of a profiler connection attempt with the thread doing it, if any. cancel
 * settles the future with an outcome that carries a CancellationException. The future is completed
 * normally, so waiting code always gets a ConnectOutcome to inspect.
 */
package t3.eldanex.gui.profiler;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

/**
 * A connection of the query profiler that is being opened: its outcome arrives through the future; the
 * thread doing the work, if any, is interrupted when the task is cancelled (e.g. the tab is closed).
 */
public class ConnectTask {

    private final CompletableFuture<ConnectOutcome> future;
    private final Thread worker;

    public ConnectTask(CompletableFuture<ConnectOutcome> future) {
        // With no worker, cancel only settles the future.
        this(future, null);
    }

    public ConnectTask(CompletableFuture<ConnectOutcome> future, Thread worker) {
        this.future = future;
        this.worker = worker;
    }

    public CompletableFuture<ConnectOutcome> getFuture() {
        return future;
    }

    public boolean isDone() {
        return future.isDone();
    }

    /** Ends the task with a cancellation error and stops the worker. */
    public void cancel() {
        // complete has no effect if the worker has already finished, so a finished connection's
        // outcome is kept over the cancellation.
        future.complete(new ConnectOutcome(new CancellationException("Connection cancelled")));
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
    }
}
