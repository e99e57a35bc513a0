/*
 * Shows the saved tasks in a TaskTree inside a tab and opens a task's editor in two ways: through
 * the tree's open callback or by double-clicking a task item. The static show method first
 * searches every tab folder for an open view and selects it, so it makes at most one; otherwise it
 * creates a closable tab titled Tasks in the given or active container. selectEntry walks the tree
 * depth-first to select and reveal the item whose task id matches.
 */
package t3.tasks.model;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Connection;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.swt.tabs.TabManager;
import t3.utils.swt.tabs.DocumentTab2;
import task.model.LabelFactory;
import task.model.ManagedJob;
import task.model.TaskTree;

/**
 * The Tasks view: the saved tasks (exports, imports, migrations, compares...) in their folders.
 * Double-clicking a task opens it in its editor tab, where it can be run or scheduled. One Tasks
 * view is open at a time.
 */
public class TaskState extends DocumentTab2 implements t3.task.ui.TaskTabState {

    private final TaskTree tree;

    private TaskState(Composite parent) {
        super(parent, SWT.NONE, null);
        setLayout(new GridLayout(1, false));
        Composite panel = new Composite(this, SWT.NONE);
        panel.setLayout(new GridLayout(1, false));
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tree = new TaskTree(panel, true, LabelFactory.create("Saved tasks", 0, 0), this::openTasks, () -> {
        }, false);
        Tree control = tree.getTree();
        control.addListener(SWT.MouseDoubleClick, event -> {
            // Resolves the item under the pointer; a click on empty space or on an item that holds
            // no ManagedJob opens nothing.
            TreeItem item = control.getItem(new Point(event.x, event.y));
            if (item != null && item.getData() instanceof ManagedJob job) {
                openTasks(List.of(job));
            }
        });
        tree.expandTo(1);
    }

    /** Opens the tasks in their editors in this window. */
    private void openTasks(List<?> tasks) {
        // The folder of this view's shell; it is passed to the task only when it is a Connection,
        // otherwise null is passed.
        TabFolder folder = TabFolder.forShell(getShell());
        for (Object task : tasks) {
            // Entries that are not ManagedJob are skipped, so mixed selections open only their
            // tasks.
            if (task instanceof ManagedJob job) {
                job.launchEditor(folder instanceof Connection connection ? connection : null);
            }
        }
    }

    /** Shows the Tasks view in the container: the open one is selected, else a new tab is made. */
    public static TaskState show(AppWindow window, TabContainer container) {
        // Searches every folder, not only this window's, so an open view anywhere is selected and
        // returned instead of a second one.
        for (TabFolder folder : TabFolder.allFolders()) {
            for (ClosableTab tab : folder.getTabs()) {
                if (tab.getControl() instanceof TaskState open) {
                    folder.showTab(tab);
                    return open;
                }
            }
        }
        TabManager tabs = window.getTabFolder();
        // A null or disposed container falls back to the window's active container.
        TabContainer target = container != null && !container.isDisposed() ? container : tabs.getActiveContainer();
        ClosableTab tab = tabs.createTab(target);
        tab.setShowClose(true);
        tab.setText("Tasks");
        // The view is parented to the target container and set as the tab's control before the tab
        // is added.
        TaskState view = new TaskState(target);
        tab.setControl(view);
        tabs.addTab(tab);
        return view;
    }

    /** Selects the task of the entry in the view's tree. */
    @Override
    public void selectEntry(t3.task.ContextEntry entry) {
        Tree control = tree.getTree();
        // Searches from the top-level items; if no item matches, selection and scrolling stay
        // unchanged.
        TreeItem item = find(control.getItems(), entry.getId());
        if (item != null) {
            control.setSelection(item);
            control.showItem(item);
        }
    }

    /**
     * Depth-first: an item is checked before its children, so the first match in tree order wins.
     */
    private static TreeItem find(TreeItem[] items, java.util.UUID id) {
        for (TreeItem item : items) {
            if (item.getData() instanceof ManagedJob job && id.equals(job.getId())) {
                return item;
            }
            TreeItem found = find(item.getItems(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
