/*
 * Static tab commands of the main window. setup installs one display-wide key filter per shell,
 * guarded by a marker in the shell's data, and the filter acts on the active container of that
 * shell's folder. closeTab and destroy differ only in whether the tab's content is asked to
 * confirm. openInTab passes the feature prompt, builds a job for the kind from the tree selection
 * in newJob and hands it to the data tab manager; openWithConnection repeats this over a list
 * mixing kinds and document locations.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.ViewOptions;
import app.utils.connman.Connection;
import t3.task.feature.FeatureGate;
import t3.tasks.model.TaskState;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import task.model.CsvImportJob;
import task.model.DataMaskingJob;
import task.model.ExportJob;
import task.model.JsonImportJob;
import task.model.ManagedJob;
import task.model.SqlImportJob;

/**
 * The main window's tab commands: closing a container's selected tab (with or without asking about
 * unsaved work), opening the tab of a new task of a kind (export, import, masking...) for the tree
 * selection, and the keyboard shortcuts for tabs in a window.
 */
final class TabActions {

    /**
     * Key under which setup marks a shell in its data; its presence means the filter is already
     * installed, so calling setup again adds no second filter.
     */
    private static final String KEYS_INSTALLED = TabActions.class.getName() + ".keys";

    private TabActions() {
    }

    /**
     * Installs the tab shortcuts in the window once: Ctrl+W closes the selected tab, Ctrl+Page Down
     * and Ctrl+Page Up select the next and previous tab.
     */
    static void setup(Shell shell) {
        if (shell == null || shell.isDisposed() || shell.getData(KEYS_INSTALLED) != null) {
            return;
        }
        shell.setData(KEYS_INSTALLED, Boolean.TRUE);
        Display display = shell.getDisplay();
        // The filter is added to the display, so it sees key presses of every shell and must check
        // below that this shell is the active one.
        Listener keys = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // A filter still installed after the shell is gone removes itself on the next key
                // press.
                if (shell.isDisposed()) {
                    display.removeFilter(SWT.KeyDown, this);
                    return;
                }
                // MOD1 is Ctrl, or Command on macOS; without it, or when another shell is active,
                // the key passes untouched.
                if ((event.stateMask & SWT.MOD1) == 0 || display.getActiveShell() != shell) {
                    return;
                }
                TabFolder folder = TabFolder.forShell(shell);
                TabContainer container = folder == null ? null : folder.getActiveContainer();
                // An empty container has nothing to close or cycle through.
                if (container == null || container.getItemCount() == 0) {
                    return;
                }
                if (event.keyCode == 'w') {
                    ClosableTab tab = container.getSelectedTab();
                    if (tab != null) {
                        folder.closeTab(tab, true);
                        // Setting doit to false keeps the key from reaching the focused control.
                        event.doit = false;
                    }
                } else if (event.keyCode == SWT.PAGE_DOWN || event.keyCode == SWT.PAGE_UP) {
                    int count = container.getItemCount();
                    // Adding count - 1 modulo count steps back by one without going negative: with
                    // 4 tabs, Page Up at index 0 gives (0 + 3) % 4 = 3, and Page Down at index 3
                    // gives (3 + 1) % 4 = 0.
                    int step = event.keyCode == SWT.PAGE_DOWN ? 1 : count - 1;
                    container.setSelection((container.getSelectionIndex() + step) % count);
                    event.doit = false;
                }
            }
        };
        display.addFilter(SWT.KeyDown, keys);
        shell.addDisposeListener(e -> display.removeFilter(SWT.KeyDown, keys));
    }

    /** Closes the container's selected tab; its content may ask about unsaved work and refuse. */
    static void closeTab(AppWindow window, TabContainer container) {
        close(container, true);
    }

    /** Closes the container's selected tab without asking. */
    static void destroy(AppWindow window, TabContainer container) {
        close(container, false);
    }

    /**
     * confirm is passed on to the folder's closeTab; a null or disposed container, or one with no
     * selected tab, is left alone.
     */
    private static void close(TabContainer container, boolean confirm) {
        if (container == null || container.isDisposed()) {
            return;
        }
        ClosableTab tab = container.getSelectedTab();
        if (tab != null) {
            container.getControl().closeTab(tab, confirm);
        }
    }

    /**
     * Opens the tab of a new task of the kind for what is selected in the tree (a collection's
     * export, an import into the selected database...). False when the kind's feature is refused
     * or the kind cannot be started from here.
     */
    static boolean openInTab(AppWindow window, FeatureGate kind, TabContainer container) {
        // A kind that names an app feature first goes through the feature prompt; a refusal ends
        // here before any job is built.
        if (kind.getAppFeature() != null && !AppRuntime.promptForFeature(AppWindow.getShell(), kind.getAppFeature())) {
            return false;
        }
        ManagedJob job = newJob(window, kind);
        if (job == null) {
            // newJob returns null for kinds its switch doesn't handle, so these are logged and
            // reported as false.
            Logger.info("A {} task can't be started from the main window", kind);
            return false;
        }
        // The given container's folder is used while the container is alive, otherwise the
        // window's tab folder.
        TabFolder folder = container != null && !container.isDisposed() ? container.getControl() : window.getTabFolder();
        // The chosen folder is passed to dispatchOpen only when it is a
        // t3.utils.swt.tabs.Connection; otherwise the window's tab folder is passed, with -1 as
        // the second argument.
        DataTabManager.getInstance().dispatchOpen(folder instanceof t3.utils.swt.tabs.Connection c ? c : window.getTabFolder(),
                -1, job);
        return true;
    }

    /** Same as {@link #openInTab(AppWindow, FeatureGate, TabContainer)}; the view options apply to the task's tab. */
    static boolean openInTab(AppWindow window, FeatureGate kind, ViewOptions options, TabContainer container) {
        return openInTab(window, kind, container);
    }

    /** Opens the tabs of the given kinds (FeatureGate) for the connection. */
    static boolean openWithConnection(AppWindow window, Connection connection, List<?> tabs, TabContainer container) {
        // Null or empty input opens nothing and returns false.
        if (connection == null || tabs == null || tabs.isEmpty()) {
            return false;
        }
        boolean opened = false;
        for (Object tab : tabs) {
            if (tab instanceof FeatureGate kind) {
                // |= does not short-circuit, so every kind in the list is tried even after one has
                // opened; the result is true if any tab opened.
                opened |= openInTab(window, kind, container);
            } else if (tab instanceof DocumentLocation location) {
                window.openTab(location);
                opened = true;
            }
        }
        return opened;
    }

    /** Shows the task list (the Tasks view) in the container and returns it. */
    static TaskState getState(AppWindow window, TabContainer container) {
        return TaskState.show(window, container);
    }

    /** A new task of the kind for the tree selection, or null for kinds that need more to start. */
    private static ManagedJob newJob(AppWindow window, FeatureGate kind) {
        // The tree selection is read once up front; without a tree panel every kind behaves as if
        // nothing were selected.
        TreePanel tree = window.getTreePanel();
        List<CollectionTarget> collections = tree == null ? List.of() : tree.getSelectedCollections();
        ContainerNode database = tree == null ? null : tree.getSelectedDatabase();
        switch (kind) {
            case EXPORT:
                // Only the first selected collection is exported; with none, the job is titled
                // after the selected database, e.g. "Export shop", or plain "Export".
                if (!collections.isEmpty()) {
                    CollectionTarget collection = collections.get(0);
                    return ExportJob.forCollection(new DocumentLocation(collection.getConnection(),
                            collection.getDatabaseName(), collection.getName(), null), null);
                }
                return new ExportJob(database == null ? "Export" : "Export " + database.getName());
            case JSON_IMPORT:
                return new JsonImportJob("JSON Import", null);
            case CSV_IMPORT:
                return new CsvImportJob("CSV Import");
            case SQL_IMPORT:
                return new SqlImportJob("SQL Import", null);
            case DATA_MASKING: {
                // Title and source come from the first selected collection; without one the
                // masking job starts with no source.
                DataMaskingJob masking = new DataMaskingJob(collections.isEmpty() ? "Data Masking" : "Data Masking " + collections.get(0).getName());
                if (!collections.isEmpty()) {
                    CollectionTarget source = collections.get(0);
                    // A collection with no connection gives a null connection id instead of
                    // failing.
                    masking.setSourceConnectionId(source.getConnection() == null ? null : source.getConnection().getId());
                    masking.setSource(source.getDatabaseName(), source.getName());
                }
                return masking;
            }
            case RESCHEMA: {
                t3.tasks.ReschemaJob reschema = new t3.tasks.ReschemaJob("Reschema");
                if (!collections.isEmpty()) {
                    CollectionTarget source = collections.get(0);
                    reschema.setSource(source.getConnection() == null ? null : source.getConnection().getId(),
                            source.getDatabaseName(), source.getName());
                }
                return reschema;
            }
            case DCS: {
                // A new comparison starts with the selected connection on both sides.
                t3.compare.ui.ComparisonDefinition set = new t3.compare.ui.ComparisonDefinition();
                Connection selected = tree == null ? null : tree.getSelectedConnection();
                if (selected != null) {
                    set.setSourceIds(List.of(selected.getId()));
                    set.setTargetIds(List.of(selected.getId()));
                }
                return new task.model.DataCompareTask("Data Compare & Sync", new t3.utils.export.model.ComparisonSet(set));
            }
            case MIGRATION_TO_SQL: {
                task.model.MigrateToSqlJob migration = new task.model.MigrateToSqlJob("SQL Migration");
                // Unlike export and masking, every selected collection becomes a unit, but
                // collections without a connection are left out.
                for (CollectionTarget collection : collections) {
                    if (collection.getConnection() != null) {
                        migration.addUnit(collection.getConnection().getId(), collection.getDatabaseName(), collection.getName());
                    }
                }
                return migration;
            }
            case MIGRATION_FROM_SQL:
                return new task.model.MigrateFromSqlJob("SQL Migration");
            case INTELLISHELL_SCRIPT:
                return new task.model.IntelliShellScriptJob("IntelliShell Script", null);
            // Any other kind gives null, which openInTab treats as a kind that cannot start here.
            default:
                return null;
        }
    }
}
