/*
 * Gives the support builder's setters the names one editor calls, and adds the Connect action.
 * Through the override of build, the same setter chain returns an EditorHandle instead of a plain
 * TaskEditorSupport.
 */
package t3.tasks.editor;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.TabItemRef;

/**
 * Builds the {@link EditorHandle} of a task editor, with the setter names the Data Compare &amp; Sync tab uses.
 */
public class TaskEditorBuilder extends TaskEditorSupportBuilder<TaskEditorBuilder> {

    /**
     * Package-private, so EditorHandle's constructor reads it directly. Leaving it null makes
     * Connect do nothing.
     */
    Runnable onConnect;

    public TaskEditorBuilder withId(UUID id) {
        return taskId(id);
    }

    /** The task list folder the task is saved in. */
    public TaskEditorBuilder withParentId(UUID parentId) {
        return projectId(parentId);
    }

    /**
     * The feature gate decides which saved tasks load offers and the name used in dialog titles.
     */
    public TaskEditorBuilder withType(FeatureGate type) {
        return feature(type);
    }

    /** What Run does once the task is valid. */
    public TaskEditorBuilder onSave(Runnable run) {
        return onRun(run);
    }

    public TaskEditorBuilder isDirtyWhen(Supplier<Boolean> dirty) {
        return dirty(dirty);
    }

    public TaskEditorBuilder withTab(TabItemRef tab) {
        return tabItem(tab);
    }

    public TaskEditorBuilder canCloseWith(Function<Boolean, Boolean> closeHandler) {
        return closeHandler(closeHandler);
    }

    /** What the header's Connect button does. */
    public TaskEditorBuilder onConnect(Runnable onConnect) {
        this.onConnect = onConnect;
        return this;
    }

    /**
     * The override makes the inherited setter chain end in the subclass handle.
     */
    @Override
    public EditorHandle build() {
        return new EditorHandle(this);
    }
}
