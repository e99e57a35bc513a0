/*
 * Holds one editor's callbacks, plus the id and name of the task it last saved. Run and save first
 * call the validator and show any problems in a dialog. A save builds the task through the task
 * factory and hands it to TaskRegistry. It then records the task's id, calls onSaved and tells the
 * listeners. Save, save as and load all need the Tasks feature, and load opens the editor of a
 * chosen saved task.
 */
package t3.tasks.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.tasks.TaskRegistry;
import t3.task.feature.FeatureGate;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.TabItemRef;
import task.model.ManagedJob;

/**
 * What the header of a task editor tab does: run the edited import or export, save it as a task
 * (under its name, or a new one), load another saved task, and close the tab. The editor hands in
 * how its task is built, validated and run; see {@link TaskEditorSupportBuilder}.
 */
public class TaskEditorSupport {

    /**
     * Null until the first save, then the saved task's id.
     */
    private UUID taskId;
    private String taskName;
    private final UUID projectId;
    private final FeatureGate feature;
    private final Supplier<List> validator;
    private Shell shell;
    private final BiFunction<String, Boolean, ? extends ManagedJob> taskFactory;
    private final Consumer onSaved;
    private final Runnable onRun;
    private final Supplier<Boolean> dirty;
    private final Function<Boolean, Boolean> closeHandler;
    private final TabItemRef tabItem;
    private final Supplier<List> summary;
    /**
     * Copy-on-write, so a listener may remove itself while fireChanged runs.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    protected TaskEditorSupport(TaskEditorSupportBuilder<?> builder) {
        this.taskId = builder.taskId;
        this.taskName = builder.taskName;
        this.projectId = builder.projectId;
        this.feature = builder.feature;
        this.validator = builder.validator;
        this.shell = builder.shell;
        this.taskFactory = builder.taskFactory;
        this.onSaved = builder.onSaved;
        this.onRun = builder.onRun;
        this.dirty = builder.dirty;
        this.closeHandler = builder.closeHandler;
        this.tabItem = builder.tabItem;
        this.summary = builder.summary;
    }

    /** The id of the saved task being edited; null while it was never saved. */
    public UUID getTaskId() {
        return taskId;
    }

    /** The name of the saved task being edited; null while it was never saved. */
    public String getTaskName() {
        return taskName;
    }

    /** The task list folder new tasks are saved in; null for the top level. */
    public UUID getProjectId() {
        return projectId;
    }

    public FeatureGate getFeature() {
        return feature;
    }

    /**
     * Used in dialog titles and messages, for example "Task - Run" when no feature gate was given.
     */
    public String getFeatureName() {
        return feature == null ? "Task" : feature.getDescription();
    }

    public Shell getShell() {
        return shell;
    }

    /** The tab moved to another window: dialogs open over that one. */
    public void setShell(Shell shell) {
        this.shell = shell;
    }

    public TabItemRef getTabItem() {
        return tabItem;
    }

    public boolean isDirty() {
        // No dirty supplier, or one answering null, counts as clean.
        return dirty != null && Boolean.TRUE.equals(dirty.get());
    }

    /** The problems that keep the task from running or being saved; empty when there are none. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (validator != null) {
            List found = validator.get();
            if (found != null) {
                // Each problem becomes text through String.valueOf, so elements of any type, even
                // null, are shown.
                for (Object error : found) {
                    errors.add(String.valueOf(error));
                }
            }
        }
        return errors;
    }

    /** One line per thing the task does, shown under the header. */
    public List<String> getSummary() {
        List<String> lines = new ArrayList<>();
        if (summary != null) {
            List found = summary.get();
            if (found != null) {
                for (Object line : found) {
                    lines.add(String.valueOf(line));
                }
            }
        }
        return lines;
    }

    private boolean checkValid(String action) {
        // For example, the problems ["No table", "No file"] show as two lines, each starting with
        // "- ", under the heading.
        List<String> errors = validate();
        if (errors.isEmpty()) {
            return true;
        }
        MessageDialogs.showErrorMessage(shell, getFeatureName() + " - " + action,
                "Please correct the following:\n\n- " + String.join("\n- ", errors));
        return false;
    }

    /** Runs the edited task after validating it. */
    public void run() {
        // Validation runs even without an onRun callback, so problems are shown either way.
        if (!checkValid("Run") || onRun == null) {
            return;
        }
        try {
            onRun.run();
        } catch (RuntimeException e) {
            // A failure while starting is logged and shown, not thrown back to the header button.
            Logger.error(e, "Could not start {}", getFeatureName());
            MessageDialogs.showErrorMessage(shell, getFeatureName(), "The task could not be started: " + e.getMessage());
        }
    }

    /** Saves over the task being edited, or asks for a name when it was never saved. */
    public void save() {
        // A never-saved editor has no id or name, so a plain save falls through to save as.
        if (taskId == null || taskName == null) {
            saveAs();
            return;
        }
        // Saving over the task also needs the Tasks feature. A refused prompt saves nothing.
        if (AppRuntime.promptForFeature(shell, Feature.TASKS)) {
            store(taskName);
        }
    }

    /** Saves the edited task under a new name. */
    public void saveAs() {
        if (!AppRuntime.promptForFeature(shell, Feature.TASKS)) {
            return;
        }
        // For example, editing "Daily" proposes "Daily (copy)", and a never-saved editor proposes
        // the feature description.
        String initial = taskName != null ? taskName + " (copy)" : getFeatureName();
        InputDialog dialog = new InputDialog(shell, "Save Task As", "Task name:", initial,
                text -> text == null || text.isBlank() ? "Enter a name for the task" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        // Clearing the id makes store ask the factory for a new task and save it without replacing
        // the edited one. If validation fails or the factory returns null, the old id is put back,
        // so the editor still points at its task.
        UUID previous = taskId;
        taskId = null;
        if (!store(dialog.getValue().trim())) {
            taskId = previous;
        }
    }

    private boolean store(String name) {
        if (!checkValid("Save")) {
            return false;
        }
        // The flag is true when no id is held (a never-saved task or save as). A null task from
        // the factory cancels the save without a message.
        ManagedJob job = taskFactory.apply(name, taskId == null);
        if (job == null) {
            return false;
        }
        // Set here, so the saved task carries the name just chosen, whatever name the factory gave
        // it.
        job.setName(name);
        // With taskId as replacedId, saving over replaces the edited task's entry instead of
        // adding a second one.
        TaskRegistry.getInstance().save(job, taskId);
        // Taken from the saved job, so later saves replace this task.
        taskId = job.getId();
        taskName = name;
        if (onSaved != null) {
            onSaved.accept(job);
        }
        // Listeners hear of the save after onSaved, so a header can show the new name.
        fireChanged();
        return true;
    }

    /**
     * Lets the user pick a saved task of the same kind and opens it in its editor.
     */
    public void load() {
        if (!AppRuntime.promptForFeature(shell, Feature.TASKS)) {
            return;
        }
        // With a feature gate, that feature's load dialog picks and opens the task. The list built
        // below serves editors without one.
        if (feature != null) {
            t3.utils.export.wizard.LoadTaskDialog dialog = new t3.utils.export.wizard.LoadTaskDialog(shell, feature);
            if (dialog.open() == Window.OK && dialog.getLoadedItem() != null) {
                dialog.getLoadedItem().launchEditor(null);
            }
            return;
        }
        List<ManagedJob> tasks = new ArrayList<>();
        for (ManagedJob task : TaskRegistry.getInstance().getTasks()) {
            if (feature == null || task.getTaskType() == feature) {
                tasks.add(task);
            }
        }
        if (tasks.isEmpty()) {
            MessageDialogs.showInfoMessage(shell, "Load Task", "There are no saved " + getFeatureName() + " tasks.");
            return;
        }
        // An array, so the dialog's listeners can set the choice. -1 means nothing was picked.
        int[] chosen = {-1};
        Dialog dialog = new Dialog(shell) {
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("Load Task");
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
                GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
                data.widthHint = 360;
                data.heightHint = 220;
                list.setLayoutData(data);
                // The rows follow the order of tasks, so the selection index picks the same task
                // below.
                tasks.forEach(task -> list.add(task.getName()));
                list.addListener(SWT.Selection, e -> chosen[0] = list.getSelectionIndex());
                // A double click picks the row and closes the dialog as OK.
                list.addListener(SWT.DefaultSelection, e -> {
                    chosen[0] = list.getSelectionIndex();
                    okPressed();
                });
                return area;
            }
        };
        // OK with no row selected opens nothing.
        if (dialog.open() != Window.OK || chosen[0] < 0) {
            return;
        }
        tasks.get(chosen[0]).launchEditor(null);
    }

    /** Closes the tab, asking first when it has unsaved changes; false when the user refused. */
    public boolean close() {
        // Passing false tells the handler the close isn't confirmed yet. A null answer counts as
        // refused, and no handler lets the tab close.
        return closeHandler == null || Boolean.TRUE.equals(closeHandler.apply(false));
    }

    /** The editor changed (saved, renamed, edited): headers showing it update. */
    public void fireChanged() {
        listeners.forEach(Runnable::run);
    }

    public void addListener(Runnable listener) {
        // Nulls are refused here, so fireChanged never meets one.
        listeners.add(Objects.requireNonNull(listener));
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }
}
