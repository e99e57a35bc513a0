/*
 * A self-typed builder: every setter stores one value in a package-private field and returns this
 * cast to B. A subclass such as TaskEditorBuilder therefore keeps its own type through a chain.
 * TaskEditorSupport's constructor copies the fields once, so setters called after build don't
 * change the built support. Values left unset stay null.
 */
package t3.tasks.editor;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.TabItemRef;
import task.model.ManagedJob;

/**
 * Collects what a task editor hands to its {@link TaskEditorSupport}: the saved task it edits,
 * the kind of task, how the task is validated, built, saved and run, and its tab.
 *
 * @param <B> the builder type its setters return
 */
@SuppressWarnings("unchecked")
public class TaskEditorSupportBuilder<B extends TaskEditorSupportBuilder<B>> {

    /**
     * Together with taskName, marks the saved task being edited. Both must be set for save to save
     * over it instead of asking for a name.
     */
    UUID taskId;
    String taskName;
    UUID projectId;
    FeatureGate feature;
    /**
     * A raw List: the support turns elements of any type into text.
     */
    Supplier<List> validator;
    Shell shell;
    /**
     * Must be set before save or save as is used, since the support calls it without a null check.
     * A null task from it cancels the save.
     */
    BiFunction<String, Boolean, ? extends ManagedJob> taskFactory;
    /**
     * A raw Consumer, so the support can pass the saved ManagedJob without a cast. The setter
     * still accepts only a ManagedJob consumer.
     */
    Consumer onSaved;
    Runnable onRun;
    Supplier<Boolean> dirty;
    Function<Boolean, Boolean> closeHandler;
    TabItemRef tabItem;
    Supplier<List> summary;

    public B taskId(UUID taskId) {
        this.taskId = taskId;
        // The unchecked cast holds as long as each subclass declares itself as B, as
        // TaskEditorBuilder does.
        return (B) this;
    }

    public B taskName(String taskName) {
        this.taskName = taskName;
        return (B) this;
    }

    /** The task list folder the task is saved in. */
    public B projectId(UUID projectId) {
        this.projectId = projectId;
        return (B) this;
    }

    public B feature(FeatureGate feature) {
        this.feature = feature;
        return (B) this;
    }

    /** Gives the problems that keep the task from running; an empty list when there are none. */
    public B validator(Supplier<List> validator) {
        this.validator = validator;
        return (B) this;
    }

    public B shell(Shell shell) {
        this.shell = shell;
        return (B) this;
    }

    /** Builds the task from the editor: (name, true for a new copy) to task. */
    public B taskFactory(BiFunction<String, Boolean, ? extends ManagedJob> taskFactory) {
        this.taskFactory = taskFactory;
        return (B) this;
    }

    /** Called with the task after it was saved. */
    public B onSaved(Consumer<ManagedJob> onSaved) {
        this.onSaved = onSaved;
        return (B) this;
    }

    public B onRun(Runnable onRun) {
        this.onRun = onRun;
        return (B) this;
    }

    /** Tells whether the editor has unsaved changes. */
    public B dirty(Supplier<Boolean> dirty) {
        this.dirty = dirty;
        return (B) this;
    }

    /** Closes the editor; gets true when the close is already confirmed, answers false when refused. */
    public B closeHandler(Function<Boolean, Boolean> closeHandler) {
        this.closeHandler = closeHandler;
        return (B) this;
    }

    public B tabItem(TabItemRef tabItem) {
        this.tabItem = tabItem;
        return (B) this;
    }

    /** Gives one line per thing the task does, shown under the header. */
    public B summary(Supplier<List> summary) {
        this.summary = summary;
        return (B) this;
    }

    // The names the editors of the compare and the collection import tabs use.

    public B withName(String name) {
        // This setter and the with-setters after it only forward, so both names set the same
        // field.
        return taskName(name);
    }

    public B withValidator(Supplier<List> validator) {
        return validator(validator);
    }

    public B withShell(Shell shell) {
        return shell(shell);
    }

    public B withFactory(BiFunction<String, Boolean, ? extends ManagedJob> factory) {
        return taskFactory(factory);
    }

    /**
     * Builds the plain support. TaskEditorBuilder overrides this to return its EditorHandle.
     */
    public TaskEditorSupport build() {
        return new TaskEditorSupport(this);
    }
}
