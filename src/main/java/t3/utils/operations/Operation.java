/*
 * Holds the observable state of one background task and reports every visible change to the model
 * that lists it. Status moves from QUEUED to RUNNING to one finished state and then stays frozen,
 * whether the change comes through the wrapped payload, onProgress, cancel or fail. Fields are
 * volatile or copy-on-write lists because workers write them while the UI thread reads them.
 * Children share their parent's model, and a change in a child is reported as an update of its
 * top-level ancestor, so views refresh the whole subtree.
 */
package t3.utils.operations;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.utils.docsview.ProgressSink;
import t3.utils.jobs.JobStatus;

/**
 * A background operation listed in the Operations pane (copy, import, export...): its title, the
 * work to run, status, progress, a status log and, when it wrote one, the file it produced.
 * Operations may have child operations (e.g. one per collection). Changes are reported to the
 * model holding the operation. Work that reports progress can use the operation as its
 * progress sink.
 */
public class Operation implements ProgressSink {

    private final String title;
    private final Runnable payload;
    /**
     * Fixed when the object is built, not when the operation starts running.
     */
    private final Instant created = Instant.now();
    private final List<Operation> children = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();

    private volatile String subtitle;
    private volatile JobStatus status = JobStatus.QUEUED;
    private volatile String message;
    private volatile int done;
    private volatile int total;
    private volatile boolean cancellable = true;
    private volatile boolean background = true;
    private volatile File file;
    private volatile Runnable cancelHandler;
    private volatile Operation parent;
    private volatile boolean expanded;
    private volatile OperationsModel model;

    public Operation(String title, Runnable payload) {
        this.title = title;
        this.payload = payload;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The work to run, wrapped so that the operation is marked running while it runs and done or
     * failed when it ends; null for an operation whose work runs elsewhere and reports itself.
     */
    public Runnable getPayload() {
        if (payload == null) {
            return null;
        }
        return () -> {
            // Skips work that was cancelled or failed before the executor reached it.
            if (isFinished()) {
                return;
            }
            start();
            try {
                payload.run();
                finish();
            } catch (RuntimeException e) {
                // Uses toString when the exception has no message, so the failure still leaves a
                // line in the log; rethrowing lets the executor see the failure too.
                fail(e.getMessage() != null ? e.getMessage() : e.toString());
                throw e;
            }
        };
    }

    public Instant getCreated() {
        return created;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        changed();
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        // Finished states are final: after DONE, FAILED or CANCELLED every later change is ignored
        // without firing, so a worker that calls finish after a cancel leaves CANCELLED shown.
        if (this.status.isFinished()) {
            return;
        }
        this.status = status;
        changed();
    }

    public boolean isRunning() {
        return status == JobStatus.RUNNING;
    }

    public boolean isFinished() {
        return status.isFinished();
    }

    /** The latest status message, also appended to the log. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        // A null message clears the current message but adds nothing to the log.
        if (message != null) {
            log.add(message);
        }
        changed();
    }

    public List<String> getLog() {
        // Read-only view over the live log, so messages added later also show up in a list
        // obtained earlier.
        return Collections.unmodifiableList(log);
    }

    public void setProgress(int done, int total) {
        this.done = done;
        this.total = total;
        changed();
    }

    /** Progress reported by the work, e.g. documents read of the total. */
    @Override
    public void onProgress(long done, long total) {
        if (isFinished()) {
            return;
        }
        // Work that reports progress without start having been called still moves the operation
        // out of QUEUED.
        if (status == JobStatus.QUEUED) {
            start();
        }
        // Clamps each count to the int range before storing it; for example, done 3,000,000,000
        // becomes 2,147,483,647.
        setProgress((int) Math.min(Integer.MAX_VALUE, done), (int) Math.min(Integer.MAX_VALUE, total));
    }

    public int getDone() {
        return done;
    }

    public int getTotal() {
        return total;
    }

    /** Percentage done, or -1 while the amount of work is unknown. */
    public int getPercentage() {
        // Multiplies in long to avoid int overflow: done 30,000,000 of total 40,000,000 gives
        // 3,000,000,000 / 40,000,000 = 75. A done larger than total is capped at 100, and a total
        // of 0 or below yields -1.
        return total <= 0 ? -1 : (int) Math.min(100, 100L * done / total);
    }

    public boolean isCancellable() {
        // Becomes false once the operation has finished, whatever the flag says.
        return cancellable && !isFinished();
    }

    public void setCancellable(boolean cancellable) {
        // Like setBackground, setCancelHandler and setExpanded, this does not call changed(), so
        // listeners are not told and views pick up the value at their next refresh.
        this.cancellable = cancellable;
    }

    /** False for operations the user waits for in the foreground. */
    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    /** The file written by the operation (export...), shown by "Reveal"; null when none. */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
        changed();
    }

    public void setCancelHandler(Runnable cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    /** Asks the work to stop; children are cancelled as well. */
    public void cancel() {
        // Finished or non-cancellable operations ignore the call; because the status becomes
        // CANCELLED below, the handler runs at most once through cancel.
        if (!isCancellable()) {
            return;
        }
        Runnable handler = cancelHandler;
        if (handler != null) {
            // The handler runs on the calling thread before the status changes, so the work is
            // asked to stop while the operation still reads as running.
            handler.run();
        }
        children.forEach(Operation::cancel);
        // Set after the children, so each child is already CANCELLED when the parent's change is
        // reported.
        setStatus(JobStatus.CANCELLED);
    }

    public void start() {
        setStatus(JobStatus.RUNNING);
    }

    public void finish() {
        setStatus(JobStatus.DONE);
    }

    public void fail(String error) {
        // The message is logged even when the status change is then ignored because the operation
        // had already finished.
        setMessage(error);
        setStatus(JobStatus.FAILED);
    }

    public Operation getParent() {
        return parent;
    }

    /** Whether its child operations are shown; views of the list open it that way. */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<Operation> getChildren() {
        // Returns a snapshot copy, so children added later do not appear in it.
        return Collections.unmodifiableList(new ArrayList<>(children));
    }

    public void addChild(Operation child) {
        // The child takes the parent's current model; if the parent is not yet in a model, this is
        // null until setModel fills it in when the parent is added.
        child.parent = this;
        child.model = model;
        children.add(child);
        changed();
    }

    OperationsModel getModel() {
        return model;
    }

    void setModel(OperationsModel model) {
        this.model = model;
        // Recurses so that the whole subtree reports to the same model.
        children.forEach(child -> child.setModel(model));
    }

    /** Tells the model that this operation changed. */
    protected void changed() {
        OperationsModel current = model;
        if (current != null) {
            // Child changes are reported as updates of the top-level ancestor, because views list
            // only top-level operations and refresh them together with their children.
            current.fireUpdated(parent != null ? root() : this);
        }
    }

    private Operation root() {
        // Follows parent links up to the operation that has no parent.
        Operation op = this;
        while (op.parent != null) {
            op = op.parent;
        }
        return op;
    }

    @Override
    public String toString() {
        return title;
    }
}
