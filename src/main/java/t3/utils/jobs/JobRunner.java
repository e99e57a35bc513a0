package t3.utils.jobs;

import java.util.List;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import t3.utils.operations.Operation;
import t3.utils.operations.OperationsModel;
import t3.utils.progress.ProgressJob;

/**
 * Starts background jobs in the window's operations list and tells which of them are running
 * (exit asks before aborting running background jobs).
 */
public class JobRunner {

    private final Supplier<OperationsModel> model;

    /** @param model the operations list of the window; may give null before the list exists */
    public JobRunner(Supplier<OperationsModel> model) {
        this.model = model;
    }

    /** All listed jobs, running and finished; empty before the operations list exists. */
    public List<Operation> getJobs() {
        OperationsModel current = model.get();
        return current == null ? List.of() : current.getOperations();
    }

    /** Lists the job and runs its work in the background. */
    public void run(Operation job) {
        OperationsModel current = model.get();
        if (current == null) {
            Logger.warn("No operations list yet, running {} unlisted", job.getTitle());
            Runnable payload = job.getPayload();
            if (payload != null) {
                Thread thread = new Thread(payload, job.getTitle());
                thread.setDaemon(true);
                thread.start();
            }
            return;
        }
        current.start(job);
    }

    /** Builds a job whose work runs elsewhere and reports to it; build() lists it in the operations. */
    public ProgressJob.Builder builder() {
        return new ProgressJob.Builder(job -> {
            OperationsModel current = model.get();
            if (current != null) {
                current.add(job);
            }
        });
    }

    public boolean hasRunningJobs() {
        return getJobs().stream().anyMatch(job -> job.getStatus() == JobStatus.RUNNING);
    }
}
