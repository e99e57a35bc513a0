/*
 * Renames two setters of the task editor support builder, jobId for projectId and dirtyState for
 * dirty, and builds a TaskPanel from the configured builder.
 */
package t3.jobs.gui;

import java.util.UUID;
import java.util.function.Supplier;

import t3.tasks.editor.TaskEditorSupportBuilder;

/**
 * Builds the {@link TaskPanel} of a task editor, with the setter names the SQL import tab uses.
 */
public class JobDialogBuilder extends TaskEditorSupportBuilder<JobDialogBuilder> {

    /** The task list folder the task is saved in. */
    public JobDialogBuilder jobId(UUID folderId) {
        return projectId(folderId);
    }

    public JobDialogBuilder dirtyState(Supplier<Boolean> dirty) {
        return dirty(dirty);
    }

    /**
     * Covariant override that returns the concrete TaskPanel, which receives this builder.
     */
    @Override
    public TaskPanel build() {
        return new TaskPanel(this);
    }
}
