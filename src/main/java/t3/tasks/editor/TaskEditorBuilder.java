package t3.tasks.editor;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.TabItemRef;
import task.model.ManagedJob;

/**
 * Builds the {@link EditorHandle} of a task editor, with the setter names the Data Compare &amp; Sync tab uses.
 */
public class TaskEditorBuilder extends TaskEditorSupportBuilder<TaskEditorBuilder> {

    Runnable onConnect;

    public TaskEditorBuilder withId(UUID id) {
        return taskId(id);
    }

    public TaskEditorBuilder withName(String name) {
        return taskName(name);
    }

    /** The task list folder the task is saved in. */
    public TaskEditorBuilder withParentId(UUID parentId) {
        return projectId(parentId);
    }

    public TaskEditorBuilder withType(FeatureGate type) {
        return feature(type);
    }

    public TaskEditorBuilder withValidator(Supplier<List> validator) {
        return validator(validator);
    }

    public TaskEditorBuilder withShell(Shell shell) {
        return shell(shell);
    }

    public TaskEditorBuilder withFactory(BiFunction<String, Boolean, ? extends ManagedJob> factory) {
        return taskFactory(factory);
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

    @Override
    public EditorHandle build() {
        return new EditorHandle(this);
    }
}
