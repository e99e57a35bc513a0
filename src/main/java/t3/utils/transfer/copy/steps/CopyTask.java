/*
 * Wraps one DocsTask, fixed at construction, so code that must wait for a copy can reach the
 * running task through getTask.
 */
package t3.utils.transfer.copy.steps;

import app.utils.docsview.DocsTask;

/**
 * A copy that other copies wait for: it reads its whole source before writing, so copies into the
 * same collections must start after it ends.
 */
public class CopyTask {

    private final DocsTask task;

    public CopyTask(DocsTask task) {
        this.task = task;
    }

    /** The running task doing the copy. */
    public DocsTask getTask() {
        return task;
    }
}
