package t3.utils.jobs.queue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import t3.utils.jobs.JobStatus;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationsModel;

/**
 * Jobs that run one after the other: each is listed in the operations list when queued and runs
 * when the one before it has ended. Clearing the queue cancels the jobs still waiting.
 */
public class JobQueue {

    private final Supplier<OperationsModel> model;
    private final Deque<Operation> waiting = new ArrayDeque<>();
    private Thread worker;

    public JobQueue(Supplier<OperationsModel> model) {
        this.model = model;
    }

    /** Queues the job; it is listed at once and runs after the jobs queued before it. */
    public synchronized void add(Operation job) {
        OperationsModel current = model.get();
        if (current != null) {
            current.add(job);
        }
        waiting.addLast(job);
        if (worker == null) {
            worker = new Thread(this::drain, "Job queue");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Cancels and drops the jobs that have not started yet. */
    public synchronized void clear() {
        for (Operation job : waiting) {
            job.cancel();
        }
        waiting.clear();
    }

    public synchronized int size() {
        return waiting.size();
    }

    private void drain() {
        while (true) {
            Operation job;
            synchronized (this) {
                job = waiting.pollFirst();
                if (job == null) {
                    worker = null;
                    return;
                }
            }
            if (job.getStatus() == JobStatus.CANCELLED) {
                continue;
            }
            Runnable payload = job.getPayload();
            try {
                if (payload != null) {
                    payload.run();
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Queued job {} failed", job.getTitle());
            }
        }
    }
}
