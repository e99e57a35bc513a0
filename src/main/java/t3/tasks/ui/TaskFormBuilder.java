/*
 * Each with or on method renames a TaskEditorSupportBuilder setter and returns that setter's
 * result. Because of this, the two sets of names can be mixed in one chain, and build returns a
 * TaskForm.
 */
package t3.tasks.ui;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import t3.task.feature.FeatureGate;
import t3.tasks.editor.TaskEditorSupportBuilder;
import t3.utils.swt.tabs.TabItemRef;

/**
 * Builds the {@link TaskForm} of a task editor, with the setter names the collection import tab
 * uses.
 */
public class TaskFormBuilder extends TaskEditorSupportBuilder<TaskFormBuilder> {

    public TaskFormBuilder withTaskId(UUID taskId) {
        return taskId(taskId);
    }

    public TaskFormBuilder withFolderId(UUID folderId) {
        // The folder id is stored as the builder's project id.
        return projectId(folderId);
    }

    public TaskFormBuilder withFeature(FeatureGate feature) {
        return feature(feature);
    }

    public TaskFormBuilder onExecute(Runnable run) {
        return onRun(run);
    }

    public TaskFormBuilder onDirtyCheck(Supplier<Boolean> dirty) {
        return dirty(dirty);
    }

    public TaskFormBuilder withCloseHandler(Function<Boolean, Boolean> closeHandler) {
        return closeHandler(closeHandler);
    }

    public TaskFormBuilder withHolder(TabItemRef holder) {
        return tabItem(holder);
    }

    @Override
    public TaskForm build() {
        return new TaskForm(this);
    }
}
