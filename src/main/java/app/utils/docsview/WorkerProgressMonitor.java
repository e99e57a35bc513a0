package app.utils.docsview;

import java.util.concurrent.Future;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;

/**
 * A simple thread to monitor the progress of a worker and report it to a client.
 */
public class WorkerProgressMonitor implements Runnable {

    private final ProgressWorker worker;
    private final Future future;
    private final ProgressClient client;
    private QueryRequest progress;

    /**
     * Starts a monitor for the given client. Once started you can update the underlying progress by
     * invoking {@link #setProgress(QueryRequest)}.
     *
     * @param client task client or UI view
     * @param worker worker making progress
     * @param future future of the running work
     * @param p query job progress
     * @return WorkerProgressMonitor instance
     */
    public static WorkerProgressMonitor start(ProgressClient client, ProgressWorker worker, Future future, QueryRequest p) {
        WorkerProgressMonitor monitor = new WorkerProgressMonitor(client, worker, future, p);
        (new NamedThread(monitor, "Worker Progress Monitor")).start();
        return monitor;
    }

    private WorkerProgressMonitor(ProgressClient client, ProgressWorker worker, Future future, QueryRequest p) {
        this.worker = worker;
        this.future = future;
        this.client = client;
        this.progress = p;
    }

    /**
     * Shares the lock with checkClient so the loop condition sees the latest progress. The client
     * is told at once.
     */
    public synchronized void setProgress(QueryRequest progress) {
        this.progress = progress;
        client.setProgress(this.progress);
    }

    private synchronized boolean checkClient() {
        return client.isCurrent(this.progress);
    }

    @Override
    public void run() {
        Logger.debug("Worker progress monitor thread started: client=" + client + " worker=" + worker);

        try {
            long n = 0, total = 0;
            // Waits 250 ms first, then polls every 500 ms. It stops when interrupted, when the
            // worker finishes, when the future is done or cancelled, or when the client no longer
            // accepts this progress.
            Thread.sleep(250);
            while (!Thread.currentThread().isInterrupted()
                    && !worker.isFinished()
                    && !future.isCancelled()
                    && !future.isDone()
                    && checkClient()) {
                if (this.worker.hasProgress()) {
                    n = this.worker.getProcessed();
                    total = this.worker.getTotal();
                    // Rechecked after reading the counters so a client that moved on gets no stale
                    // update.
                    if (!client.isCurrent(this.progress)) {
                        return; // no more updates
                    }
                    client.updateProgress(n, total);
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Any other exception also ends monitoring and is only
            // logged at debug level.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Logger.debug(e);
        }
        Logger.debug("Worker progress monitor thread terminated: client=" + client + " worker=" + worker);
    }
}
