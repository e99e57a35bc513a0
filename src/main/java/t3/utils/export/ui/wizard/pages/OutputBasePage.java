/*
 * Lists the databases and collections of one connection in a check-box tree and turns the checked
 * items into the wizard's sources. buildContent resolves the connection, stores it in the state,
 * fills the tree and pre-checks it from the main window's tree selection. Every check change goes
 * through collectSources. collectSources rewrites state.sources, updates completeness and
 * refreshes the container's buttons. Without a connection, the page shows only a hint and stays
 * incomplete.
 */
package t3.utils.export.ui.wizard.pages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.source.DatabaseSource;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.export.wizard.ExportWizardState;
import t3.utils.gui.wizard.BasePage;
import t3.utils.prefs.PreferencesStore;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;

/**
 * The sources page: the databases and collections of the wizard's connection (the selected one of
 * the window when none is given) to check; a checked database exports all its collections. The
 * window's tree selection starts checked: its collections, else its database.
 */
public class OutputBasePage extends BasePage {

    protected final ExportWizardState state;
    private Tree tree;

    public OutputBasePage(ExportWizardState state) {
        this(state, state.exportFormat);
    }

    public OutputBasePage(ExportWizardState state, ExportFormat format) {
        super("exportSources");
        this.state = state;
        if (format != null) {
            state.exportFormat = format;
        }
        setTitle("Export sources");
        setDescription("Check the databases and collections to export.");
    }

    @Override
    protected void buildContent(Composite parent) {
        // Prefers the connection already in the state; otherwise uses the window's selected
        // connection.
        Connection connection = connection();
        if (connection == null) {
            new Label(parent, SWT.WRAP).setText("Connect to a server first: the sources are read from its databases.");
            return;
        }
        // Stored so that checkTreeSelection and later pages use the same connection object.
        state.connection = connection;
        tree = new Tree(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 320;
        tree.setLayoutData(data);
        try {
            // Database items carry a DatabaseSource and collection items a TaskPanelBase.
            // collectSources hands these objects on as the sources.
            for (String database : connection.getDatabaseNames()) {
                TreeItem databaseItem = new TreeItem(tree, SWT.NONE);
                databaseItem.setText(database);
                databaseItem.setData(new DatabaseSource(connection.getId(), database));
                for (String collection : connection.listCollections(database, false)) {
                    TreeItem item = new TreeItem(databaseItem, SWT.NONE);
                    item.setText(collection);
                    item.setData(new TaskPanelBase(connection.getId(), database, collection));
                }
            }
        } catch (RuntimeException e) {
            Logger.warn(e, "Could not list the databases of {}", connection.getDisplayName());
            setErrorMessage("Could not list the databases: " + e.getMessage());
        }
        // Runs before the listener is added, so it calls collectSources itself to sync the state.
        checkTreeSelection();
        tree.addListener(SWT.Selection, e -> {
            // Only check-box toggles act. Toggling a database applies to all its collections.
            // Unchecking a collection also unchecks its database, because a checked database would
            // still stand for every collection.
            if (e.detail == SWT.CHECK && e.item instanceof TreeItem item) {
                for (TreeItem child : item.getItems()) {
                    child.setChecked(item.getChecked());
                }
                if (!item.getChecked() && item.getParentItem() != null) {
                    item.getParentItem().setChecked(false);
                }
                collectSources();
            }
        });
    }

    private void checkTreeSelection() {
        AppWindow window = AppWindow.getInstance();
        // Pre-checks only when the window's tree shows the very same connection object as the
        // wizard; this is an identity comparison.
        if (window == null || window.getTreePanel() == null || window.getTreePanel().getSelectedConnection() != state.connection) {
            return;
        }
        List<CollectionTarget> collections = window.getTreePanel().getSelectedCollections();
        // A database is pre-checked only when no collections are selected. Example: selecting
        // collections a and b of db1 checks those two items, while selecting only db1 checks db1
        // and, through it, all its collections.
        ContainerNode database = collections.isEmpty() ? window.getTreePanel().getSelectedDatabase() : null;
        for (TreeItem databaseItem : tree.getItems()) {
            databaseItem.setChecked(database != null && database.getName().equals(databaseItem.getText()));
            for (TreeItem item : databaseItem.getItems()) {
                item.setChecked(databaseItem.getChecked() || collections.stream().anyMatch(c ->
                        c.getDatabaseName().equals(databaseItem.getText()) && c.getName().equals(item.getText())));
                // Expands a database as soon as one of its collections is checked, so the
                // pre-checked items are visible.
                databaseItem.setExpanded(databaseItem.getExpanded() || item.getChecked());
            }
        }
        // Collects even when nothing got checked, so state.sources always matches the tree.
        collectSources();
    }

    private Connection connection() {
        if (state.connection != null) {
            return state.connection;
        }
        AppWindow window = AppWindow.getInstance();
        // Null when there is no main window; buildContent then shows the hint.
        return window == null ? null : window.getMongoApp().getSelectedConnection(true);
    }

    /** A checked database stands for all its collections; otherwise each checked collection. */
    private void collectSources() {
        // Example: db1 checked with its collections a and b, and db2 unchecked with its collection
        // c checked, gives [DatabaseSource db1, TaskPanelBase db2.c]. The checked children of db1
        // are not added a second time.
        List<Object> sources = new ArrayList<>();
        for (TreeItem databaseItem : tree.getItems()) {
            if (databaseItem.getChecked()) {
                sources.add(databaseItem.getData());
                continue;
            }
            for (TreeItem item : databaseItem.getItems()) {
                if (item.getChecked()) {
                    sources.add(item.getData());
                }
            }
        }
        // Replaces the list on every change rather than editing the previous one.
        state.sources = sources;
        PreferencesStore.getInstance().getNode("ExportWizard").setProperty("lastSelectedNewSourceType", state.sourceType.name());
        setPageComplete(isComplete());
        if (getContainer() != null && getContainer().getCurrentPage() != null) {
            getContainer().updateButtons();
        }
    }

    /** True while nothing is checked. */
    public boolean isSelectionEmpty() {
        // Reflects the last collectSources call, or whatever sources the state held before this
        // page collected any.
        return state.sources.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return !isSelectionEmpty();
    }
}
