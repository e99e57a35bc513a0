/*
 * Wraps one ConflictsOperation built from the spec at construction. start, isDone and cancel all
 * act on that same operation, so one task is made per check.
 */
package t3.history.restore;

import java.util.concurrent.CompletableFuture;

import t3.history.conflicts.ConflictsOperation;
import t3.history.conflicts.ConflictsSpec;

/**
 * The conflicts check run before restoring a history entry whose conflicts are not known yet.
 */
public class RestoreTask {

    /**
     * Created once in the constructor and never replaced.
     */
    private final ConflictsOperation operation;

    public RestoreTask(ConflictsSpec spec) {
        this.operation = new ConflictsOperation(spec);
    }

    /** Starts the check; the future gives the spec with its conflicts. */
    public CompletableFuture<ConflictsSpec> start() {
        return operation.execute();
    }

    public boolean isDone() {
        return operation.isDone();
    }

    public void cancel() {
        operation.cancel();
    }
}
