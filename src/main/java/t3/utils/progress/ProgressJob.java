/*
 * Runs a job in the operations list whose steps are reported from outside through updateStatus,
 * fail and setProgress, or, in the finished-children mode, derived from its child operations.
 * newChild creates each child with the job's prefix on its title and a hook on its status. Every
 * child that ends recomputes the job's count and, once all have ended, finishes or fails the job.
 * The Builder hands the built job to a lister, such as the operations list, before returning it.
 */
package t3.utils.progress;

import java.util.function.Consumer;

import t3.utils.errors.model.ErrorDetail;
import t3.utils.jobs.JobStatus;
import t3.utils.operations.Operation;

/**
 * A job in the operations list whose work runs elsewhere and reports to it, e.g. the comparisons of a Data Compare
 * &amp; Sync run; with {@link ProgressMode#PROGRESS_AS_NUM_OF_FINISHED_CHILDREN} its progress is the share of its
 * child jobs that have ended, and it ends with the last of them. Built with {@code JobRunner.builder()}.
 */
public class ProgressJob extends Operation {

    private final ProgressMode mode;
    private final String prefix;

    ProgressJob(String title, ProgressMode mode, String prefix) {
        super(title, null);
        // A null mode means PROGRESS_AS_REPORTED and a null prefix an empty one, so neither field
        // is null afterwards.
        this.mode = mode == null ? ProgressMode.PROGRESS_AS_REPORTED : mode;
        this.prefix = prefix == null ? "" : prefix;
    }

    public ProgressMode getMode() {
        return mode;
    }

    /** Put in front of the titles of the child jobs. */
    public String getPrefix() {
        return prefix;
    }

    /** Shows the step the job is at. */
    public void updateStatus(String title, String message) {
        if (getStatus() == JobStatus.QUEUED) {
            // The first status update moves a queued job to running.
            start();
        }
        setSubtitle(title);
        setMessage(message);
    }

    public void fail(String message, ErrorDetail detail) {
        // The detail's text follows the message after ": "; without a detail only the message is
        // used.
        fail(detail == null ? message : message + ": " + detail);
    }

    /** A child job listed under this one; its end counts towards this job's progress. */
    public Operation newChild(String title) {
        // The anonymous subclass is the hook: it applies every status change through Operation
        // first, then tells this job when the child has ended.
        Operation child = new Operation(prefix + title, null) {
            @Override
            public void setStatus(JobStatus status) {
                super.setStatus(status);
                if (status.isFinished()) {
                    childEnded();
                }
            }
        };
        addChild(child);
        if (getStatus() == JobStatus.QUEUED) {
            start();
        }
        // Adding a child raises the total: with one of two children ended, a third child makes the
        // count 1/3.
        updateChildProgress();
        return child;
    }

    private void childEnded() {
        updateChildProgress();
        // In the reported mode children never end the job; here the job ends only when every child
        // has ended.
        if (mode == ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN && getChildren().stream().allMatch(Operation::isFinished)) {
            // A single FAILED child fails the whole job; children that ended in any other way let
            // it finish.
            if (getChildren().stream().anyMatch(c -> c.getStatus() == JobStatus.FAILED)) {
                fail("One or more comparisons failed");
            } else {
                finish();
            }
        }
    }

    private void updateChildProgress() {
        if (mode == ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN) {
            // Counts ended children over all children; for example, 2 ended out of 4 sets the
            // progress to 2/4.
            int ended = (int) getChildren().stream().filter(Operation::isFinished).count();
            setProgress(ended, getChildren().size());
        }
    }

    /** Collects a job's title, mode and child prefix, then lists it in the window's operations. */
    public static class Builder {

        private final Consumer<Operation> lister;
        private String title = "";
        private ProgressMode mode = ProgressMode.PROGRESS_AS_REPORTED;
        private String prefix = "";

        public Builder(Consumer<Operation> lister) {
            this.lister = lister;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder mode(ProgressMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public ProgressJob build() {
            ProgressJob job = new ProgressJob(title, mode, prefix);
            // The lister receives the job before build returns, so the job is listed before any
            // child exists.
            lister.accept(job);
            return job;
        }
    }
}
