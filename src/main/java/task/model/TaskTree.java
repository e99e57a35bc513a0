/*
 * Wraps a JFace TreeViewer whose content is rebuilt from the task registry on every refresh. The
 * roots are tasks outside any existing folder, and a folder's children are the tasks whose group
 * id names it, with both filtered by the chosen types. A registry listener queues a refresh on the
 * UI thread and is removed when the tree is disposed. In management mode a one-second timer
 * repaints the visible tree so the run markers stay current. Menu actions change tasks, save them
 * through the registry, then call changed, which refreshes the tree and notifies the owner.
 */
package task.model;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.AppRuntime;
import app.utils.Feature;
import t3.task.feature.FeatureGate;
import t3.tasks.TaskRegistry;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The saved tasks as a tree: folders ({@link TitledJob}) with their tasks, filtered by task type.
 * With management on it shows the run state and schedule columns and a context menu to open, run,
 * schedule, rename and delete tasks and to create tasks and folders. It follows the task registry.
 */
public class TaskTree {

    /** Shown next to a schedule that won't run because the edition lacks task scheduling. */
    public static final Image SCHEDULE_WARNING_ICON = IconRegistry.getImage(IconKey.Warning);

    /**
     * Period of the run-state repaint in milliseconds. Each tick schedules the next one.
     */
    private static final int STATE_REFRESH_MS = 1000;

    private final boolean manage;
    private final Consumer<List<ManagedJob>> onSelect;
    private final Runnable onChange;
    private final TreeViewer viewer;
    /**
     * Kept in a field so the same instance can be removed on dispose, because a fresh method
     * reference is a different object from the one that was added.
     */
    private final Runnable registryListener = this::refreshLater;
    /**
     * Null means no filter. It is set only through setTypes, which copies the set it is given.
     */
    private Set<FeatureGate> types;

    /**
     * @param parent          the composite the heading and tree are added to (grid layout)
     * @param manage          show the run state and schedule and offer the task actions
     * @param heading         the heading above the tree
     * @param onSelect        gets the picked tasks (a List of ManagedJob): on Open, and on every
     *                        selection change when notifySelection is set
     * @param onChange        called after the tree changed a task (renamed, deleted, scheduled...)
     * @param notifySelection pass each selection change to onSelect
     */
    public TaskTree(Composite parent, boolean manage, LabelFactory heading, Consumer<List<ManagedJob>> onSelect, Runnable onChange,
            boolean notifySelection) {
        this.manage = manage;
        this.onSelect = onSelect;
        this.onChange = onChange;
        // The heading and the tree use GridData, so a parent without a grid layout is given a
        // one-column one.
        if (!(parent.getLayout() instanceof GridLayout)) {
            parent.setLayout(new GridLayout(1, false));
        }
        if (heading != null) {
            heading.createLabel(parent);
        }
        // MULTI allows several tasks to be selected, which Delete and Move to act on together.
        viewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        Tree tree = viewer.getTree();
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tree.setHeaderVisible(manage);
        tree.setLinesVisible(false);
        ColumnViewerToolTipSupport.enableFor(viewer);
        viewer.setContentProvider(new Content());
        // Sorts folders (category 0) above tasks (category 1). Within a category the default
        // ViewerComparator orders by label.
        viewer.setComparator(new ViewerComparator() {
            @Override
            public int category(Object element) {
                return element instanceof TitledJob ? 0 : 1;
            }
        });
        addColumn("Name", 280, new TaskLabelProvider());
        // The State and Schedule columns and the context menu exist only in management mode, and
        // the headers are shown only then.
        if (manage) {
            addColumn("State", 60, new TaskImageLabelProvider(this));
            addColumn("Schedule", 220, new TaskStatusLabelProvider());
            createMenu();
        }
        if (notifySelection) {
            viewer.addSelectionChangedListener(e -> onSelect.accept(getSelection()));
        }
        // The registry is the input, but Content ignores the input and reads the registry
        // singleton directly.
        viewer.setInput(TaskRegistry.getInstance());
        TaskRegistry.getInstance().addListener(registryListener);
        // Without this removal the registry would keep calling into a disposed tree.
        tree.addDisposeListener(e -> TaskRegistry.getInstance().removeListener(registryListener));
        if (manage) {
            // Starts the run-state repaint, which schedules itself again and stops once the tree
            // is disposed.
            tree.getDisplay().timerExec(STATE_REFRESH_MS, this::refreshState);
        }
    }

    private void addColumn(String title, int width, ColumnLabelProvider provider) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.getColumn().setResizable(true);
        column.setLabelProvider(provider);
    }

    /** Shows only tasks of these types (and folders when FOLDER is among them); null for all. */
    public void setTypes(Set types) {
        // The types are copied so later changes to the caller's set don't change the filter, and
        // refresh applies the filter right away.
        this.types = types == null ? null : new HashSet<>(types);
        refresh();
    }

    public Tree getTree() {
        return viewer.getTree();
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    /** Expands the tree down to the level (1: the folders show their tasks). */
    public void expandTo(int level) {
        viewer.expandToLevel(level);
    }

    /** The run state image of the task: a run marker while it runs, none otherwise. */
    public Image getImageFor(ManagedJob job) {
        // Folders never get an image. A running task shows the run icon even when it is an
        // UnloadableTask, which otherwise shows the error icon.
        if (job == null || job instanceof TitledJob) {
            return null;
        }
        if (job.isRunning()) {
            return IconRegistry.getImage(IconKey.Run);
        }
        if (job instanceof UnloadableTask) {
            return IconRegistry.getImage(IconKey.Error);
        }
        return null;
    }

    /** The selected tasks and folders. */
    public List<ManagedJob> getSelection() {
        List<ManagedJob> selected = new ArrayList<>();
        // Elements that aren't ManagedJob are skipped, and folders are ManagedJobs too, so they
        // are included.
        for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            if (element instanceof ManagedJob job) {
                selected.add(job);
            }
        }
        return selected;
    }

    public void refresh() {
        if (!viewer.getTree().isDisposed()) {
            // Expanded folders are remembered and restored around the refresh, because the content
            // is rebuilt from the registry.
            Object[] expanded = viewer.getExpandedElements();
            viewer.refresh();
            viewer.setExpandedElements(expanded);
        }
    }

    private void refreshLater() {
        if (!viewer.getTree().isDisposed()) {
            // The listener may fire off the UI thread, so the refresh is queued on the display.
            // refresh checks disposal again because the tree may be gone by the time it runs.
            viewer.getTree().getDisplay().asyncExec(this::refresh);
        }
    }

    private void refreshState() {
        Tree tree = viewer.getTree();
        if (tree.isDisposed()) {
            return;
        }
        if (tree.isVisible()) {
            // Labels are updated only while the tree is visible. A hidden tree skips the work but
            // keeps the timer running.
            viewer.refresh(true);
        }
        tree.getDisplay().timerExec(STATE_REFRESH_MS, this::refreshState);
    }

    private boolean isShown(ManagedJob job) {
        return types == null || types.contains(job.getTaskType());
    }

    /**
     * Scans the whole registry twice: first to collect the folder ids, then to pick the tasks
     * under groupId.
     */
    private List<ManagedJob> children(UUID groupId) {
        List<ManagedJob> all = TaskRegistry.getInstance().getTasks();
        Set<UUID> folders = new HashSet<>();
        for (ManagedJob job : all) {
            if (job instanceof TitledJob) {
                folders.add(job.getId());
            }
        }
        List<ManagedJob> result = new ArrayList<>();
        for (ManagedJob job : all) {
            // A group id that names no existing folder counts as top level, so tasks of a missing
            // folder still show at the root.
            UUID group = job.getGroupId() != null && folders.contains(job.getGroupId()) ? job.getGroupId() : null;
            // A null groupId asks for the top-level items. The type filter applies to folders as
            // well as tasks.
            if ((groupId == null ? group == null : groupId.equals(group)) && isShown(job)) {
                result.add(job);
            }
        }
        return result;
    }

    private final class Content implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            return children(null).toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            // Only folders have children, and they are recomputed from the full registry list on
            // every call.
            return parent instanceof TitledJob folder ? children(folder.getId()).toArray() : new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            // Looks the group id up in the registry. A task without a group id has no parent.
            if (element instanceof ManagedJob job && job.getGroupId() != null) {
                return TaskRegistry.getInstance().find(job.getGroupId(), null);
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // A folder whose tasks are all filtered out shows no expand arrow.
            return element instanceof TitledJob && getChildren(element).length > 0;
        }
    }

    // ------------------------------------------------------------------ task actions

    private void createMenu() {
        Tree tree = viewer.getTree();
        Menu menu = new Menu(tree);
        tree.setMenu(menu);
        // The items are rebuilt each time the menu opens so they match the current selection.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            List<ManagedJob> selected = getSelection();
            ManagedJob single = selected.size() == 1 ? selected.get(0) : null;
            // True when something is selected and no folder is among it. Move to is offered only
            // then, and Open is enabled only then.
            boolean tasksOnly = !selected.isEmpty() && selected.stream().noneMatch(TitledJob.class::isInstance);
            // Open passes the whole selection to onSelect, and is enabled only when every selected
            // task is loadable.
            addItem(menu, "&Open", tasksOnly && selected.stream().allMatch(ManagedJob::isLoadable),
                    () -> onSelect.accept(selected));
            // Run now and Schedule need exactly one selected task that can run. Run now is also
            // disabled while that task is running.
            addItem(menu, "&Run now", single != null && single.canRun() && !single.isRunning(), () -> run(single));
            addItem(menu, "&Schedule...", single != null && single.canRun(), () -> schedule(single));
            new MenuItem(menu, SWT.SEPARATOR);
            addItem(menu, "Re&name...", single != null, () -> rename(single));
            addItem(menu, "&Delete", !selected.isEmpty(), () -> delete(selected));
            new MenuItem(menu, SWT.SEPARATOR);
            addNewTaskMenu(menu);
            addItem(menu, "New &folder...", true, this::createFolder);
            if (tasksOnly) {
                addMoveMenu(menu, selected);
            }
        });
    }

    private static void addItem(Menu menu, String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }

    private Shell shell() {
        return viewer.getTree().getShell();
    }

    /**
     * Every action that changed something ends here, so the tree and the owner both see the
     * change.
     */
    private void changed() {
        refresh();
        if (onChange != null) {
            onChange.run();
        }
    }

    private void run(ManagedJob job) {
        // The task may ask the user to confirm and may decline the run.
        if (!job.confirmExecution(shell())) {
            return;
        }
        try {
            // Started without waiting for the task to finish. Only failures while starting are
            // caught, then logged and shown in an error dialog, and changed runs afterwards either
            // way.
            job.execute(false);
        } catch (RuntimeException e) {
            Logger.error(e, "Task '{}' could not be started", job.getName());
            MessageDialog.openError(shell(), "Run Task", "The task '" + job.getName() + "' could not be started:\n" + e.getMessage());
        }
        changed();
    }

    private void schedule(ManagedJob job) {
        // Stops when the feature prompt returns false or the task declines scheduling.
        if (!AppRuntime.promptForFeature(shell(), Feature.TASK_SCHEDULING) || !job.confirmScheduling(shell())) {
            return;
        }
        // The dialog starts from the task's current schedule, which is held as its LicenseTier.
        ScheduleDialog dialog = new ScheduleDialog(shell(), job.getLicenseTier());
        if (dialog.open() != Window.OK) {
            return;
        }
        // A null result, from an unchecked box, clears the schedule. The task is then saved under
        // its own id.
        job.setLicenseTier(dialog.getSchedule());
        TaskRegistry.getInstance().save(job, job.getId());
        changed();
    }

    private void rename(ManagedJob job) {
        // The validator keeps OK disabled for a blank name, and the name is stored trimmed.
        InputDialog dialog = new InputDialog(shell(), "Rename", "New name:", job.getName(),
                text -> text == null || text.isBlank() ? "Enter a name" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        job.setName(dialog.getValue().trim());
        TaskRegistry.getInstance().save(job, job.getId());
        changed();
    }

    private void delete(List<ManagedJob> jobs) {
        // Example: one task named Orders gives 'Orders' in quotes, and three selected items give
        // "3 items".
        String what = jobs.size() == 1 ? "'" + jobs.get(0).getName() + "'" : jobs.size() + " items";
        if (!MessageDialog.openConfirm(shell(), "Delete", "Do you want to delete " + what + "?")) {
            return;
        }
        for (ManagedJob job : jobs) {
            if (job instanceof TitledJob) {
                // the folder's tasks move up to the top level
                for (ManagedJob child : TaskRegistry.getInstance().getTasks()) {
                    // Every registry task naming the folder is saved with no group id, including
                    // tasks hidden by the current filter.
                    if (job.getId().equals(child.getGroupId())) {
                        child.setGroupId(null);
                        TaskRegistry.getInstance().save(child, child.getId());
                    }
                }
            }
            TaskRegistry.getInstance().remove(job.getId());
        }
        changed();
    }

    private void createFolder() {
        // The name is stored trimmed, and a blank name can't be confirmed.
        InputDialog dialog = new InputDialog(shell(), "New Folder", "Folder name:", "New folder",
                text -> text == null || text.isBlank() ? "Enter a name" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        TaskRegistry.getInstance().save(new TitledJob(dialog.getValue().trim()), null);
        changed();
    }

    private void addNewTaskMenu(Menu menu) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText("&New task");
        Menu kinds = new Menu(cascade);
        cascade.setMenu(kinds);
        for (FeatureGate kind : FeatureGate.values()) {
            // Folders and the failed-to-load kind are not offered as new tasks.
            if (kind == FeatureGate.FOLDER || kind == FeatureGate.FAILED_TO_LOAD) {
                continue;
            }
            // SWT reads an ampersand in a label as a mnemonic marker, so ampersands are doubled to
            // show them as text. Folder names in Move to are handled the same way.
            addItem(kinds, kind.getDescription().replace("&", "&&"), true, () -> {
                AppWindow window = AppWindow.getInstance();
                // When the current tab can't start this kind of task, the user is told to start it
                // from its own tab.
                if (window != null && !window.openInCurrentTab(kind)) {
                    MessageDialog.openInformation(shell(), "New Task",
                            "A new " + kind.getDescription() + " task is started from its own tab; select what it works on first.");
                }
            });
        }
    }

    private void addMoveMenu(Menu menu, List<ManagedJob> jobs) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText("&Move to");
        Menu folders = new Menu(cascade);
        cascade.setMenu(folders);
        // Choosing "(top level)" saves the tasks with a null group id.
        addItem(folders, "(top level)", true, () -> move(jobs, null));
        // Lists every folder in the registry, whatever the type filter.
        for (ManagedJob folder : TaskRegistry.getInstance().getTasks()) {
            if (folder instanceof TitledJob) {
                addItem(folders, folder.getName().replace("&", "&&"), true, () -> move(jobs, folder.getId()));
            }
        }
    }

    private void move(List<ManagedJob> jobs, UUID folderId) {
        for (ManagedJob job : jobs) {
            // Each task is saved right away, and a single refresh follows the whole move.
            job.setGroupId(folderId);
            TaskRegistry.getInstance().save(job, job.getId());
        }
        changed();
    }

    /** Picks when a task runs: how often, from when, and the interval for Every and Custom. */
    static final class ScheduleDialog extends org.eclipse.jface.dialogs.Dialog {

        /**
         * The schedule shown when the dialog opens, or null when the task has none.
         */
        private final LicenseTier current;
        private org.eclipse.swt.widgets.Button enabled;
        private org.eclipse.swt.widgets.Combo frequency;
        private org.eclipse.swt.widgets.DateTime date;
        private org.eclipse.swt.widgets.DateTime time;
        private org.eclipse.swt.widgets.Spinner interval;
        private org.eclipse.swt.widgets.Combo unit;
        /**
         * Set only by okPressed. It stays null when the dialog is cancelled or the box is
         * unchecked.
         */
        private LicenseTier schedule;

        ScheduleDialog(Shell shell, LicenseTier current) {
            super(shell);
            this.current = current;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Schedule Task");
        }

        @Override
        protected org.eclipse.swt.widgets.Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(3, false));
            enabled = new org.eclipse.swt.widgets.Button(area, SWT.CHECK);
            enabled.setText("Run the task on a schedule");
            enabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            // A task with no schedule opens unchecked, with Daily and a start five minutes from
            // now as defaults.
            enabled.setSelection(current != null);

            new org.eclipse.swt.widgets.Label(area, SWT.NONE).setText("Frequency:");
            frequency = new org.eclipse.swt.widgets.Combo(area, SWT.READ_ONLY);
            frequency.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            for (ScheduleFrequency value : ScheduleFrequency.values()) {
                frequency.add(value.getDisplayValue());
            }
            // Combo indexes equal ScheduleFrequency ordinals because the items are added in
            // values() order. updateEnabled and okPressed rely on this to map an index back to a
            // frequency.
            frequency.select(current == null ? ScheduleFrequency.DAILY.ordinal() : current.getFrequency().ordinal());

            new org.eclipse.swt.widgets.Label(area, SWT.NONE).setText("Starting:");
            date = new org.eclipse.swt.widgets.DateTime(area, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
            time = new org.eclipse.swt.widgets.DateTime(area, SWT.TIME | SWT.SHORT | SWT.BORDER);
            LocalDateTime start = current == null ? LocalDateTime.now().plusMinutes(5) : current.getStart();
            // SWT months count from 0 and java.time months from 1, hence the minus one here and
            // the plus one in okPressed.
            date.setDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
            time.setTime(start.getHour(), start.getMinute(), 0);

            new org.eclipse.swt.widgets.Label(area, SWT.NONE).setText("Every:");
            interval = new org.eclipse.swt.widgets.Spinner(area, SWT.BORDER);
            // The spinner runs from 1 to 10000 with no digits, a step of 1 and a page of 10, and
            // the unit defaults to hours.
            interval.setValues(1, 1, 10000, 0, 1, 10);
            unit = new org.eclipse.swt.widgets.Combo(area, SWT.READ_ONLY);
            unit.setItems("minutes", "hours", "days");
            unit.select(1);
            Duration every = current == null ? null : current.getInterval();
            if (every != null) {
                // The interval is shown in the largest unit that divides it evenly. Example: 1440
                // minutes shows as 1 day, 120 as 2 hours, and 90 as 90 minutes.
                long minutes = every.toMinutes();
                if (minutes % (24 * 60) == 0) {
                    interval.setSelection((int) (minutes / (24 * 60)));
                    unit.select(2);
                } else if (minutes % 60 == 0) {
                    interval.setSelection((int) (minutes / 60));
                    unit.select(1);
                } else {
                    interval.setSelection((int) minutes);
                    unit.select(0);
                }
            }
            frequency.addListener(SWT.Selection, e -> updateEnabled());
            enabled.addListener(SWT.Selection, e -> updateEnabled());
            updateEnabled();
            return area;
        }

        private void updateEnabled() {
            boolean on = enabled.getSelection();
            ScheduleFrequency chosen = ScheduleFrequency.values()[frequency.getSelectionIndex()];
            // The interval applies only to Every and Custom. Any other frequency leaves it
            // disabled.
            boolean repeats = chosen == ScheduleFrequency.EVERY || chosen == ScheduleFrequency.CUSTOM;
            frequency.setEnabled(on);
            date.setEnabled(on);
            time.setEnabled(on);
            interval.setEnabled(on && repeats);
            unit.setEnabled(on && repeats);
        }

        @Override
        protected void okPressed() {
            if (enabled.getSelection()) {
                ScheduleFrequency chosen = ScheduleFrequency.values()[frequency.getSelectionIndex()];
                // Seconds are dropped, and the start is a local date-time with no zone.
                LocalDateTime start = LocalDateTime.of(date.getYear(), date.getMonth() + 1, date.getDay(), time.getHours(),
                        time.getMinutes());
                Duration every = null;
                if (chosen == ScheduleFrequency.EVERY || chosen == ScheduleFrequency.CUSTOM) {
                    long amount = interval.getSelection();
                    // Index 1 (hours) falls into the default branch.
                    every = switch (unit.getSelectionIndex()) {
                        case 0 -> Duration.ofMinutes(amount);
                        case 2 -> Duration.ofDays(amount);
                        default -> Duration.ofHours(amount);
                    };
                }
                // Frequencies other than Every and Custom store a null interval.
                schedule = new LicenseTier(chosen, start, every);
            } else {
                schedule = null;
            }
            super.okPressed();
        }

        /** The chosen schedule; null for none. */
        LicenseTier getSchedule() {
            return schedule;
        }
    }
}
