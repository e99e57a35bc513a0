/*
 * Gathers the main window's data tools behind one object: comparison tabs, the schema tab for the
 * collection selected in the tree, and refreshing result views after a data change. The schema
 * paths go through openSchemaTab, which reads the first selected tree item via selectedCollection.
 * open chooses between schema and comparison by that same test. The comparison runner is created
 * lazily and shared.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.changes.data.DataChange;
import t3.compare.ui.TreeSectionBuilder;
import t3.eldanex.gui.ResultsPanel;
import t3.eldanex.gui.schema.SchemaTab;
import t3.task.feature.FeatureGate;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tree.CollectionTarget;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;

/**
 * The window's data tools: Data Compare &amp; Sync (and the comparison runner its tabs share) and
 * the schema explorer, plus the notice of data changes that makes open collection tabs reload.
 */
public class DataHub {

    private final AppWindow appWindow;
    private TreeSectionBuilder treeEvents;

    DataHub(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /** The comparison runner shared by all compare tabs, created on first use. */
    public synchronized TreeSectionBuilder getTreeEvents() {
        // Synchronized, so concurrent first calls still create only one runner.
        if (treeEvents == null) {
            treeEvents = new TreeSectionBuilder();
        }
        return treeEvents;
    }

    /** Reloads the open collection tabs of the changed collection. */
    public void addDataChange(DataChange change) {
        Logger.debug("Data change: {}", change);
        // Only the views the cache store lists for this connection, database and collection are
        // refreshed, each through SwtUtils.runAsync with the view itself.
        for (ResultsPanel view : appWindow.getCacheStore().viewsOf(change.getConnection(), change.getDatabase(), change.getCollection())) {
            SwtUtils.runAsync(view, view::refresh);
        }
    }

    /** Toolbar "Compare": a new Data Compare &amp; Sync tab. */
    public void openCompareAndSync() {
        appWindow.openInCurrentTab(FeatureGate.DCS);
    }

    /** Collection menu "Compare To...": a compare tab for the tree selection. */
    public void openCompare() {
        // Makes the same call as openCompareAndSync.
        appWindow.openInCurrentTab(FeatureGate.DCS);
    }

    /** Toolbar "Schema": the schema explorer for the selected collection. */
    public void openSchemaExplorer() {
        openSchemaTab();
    }

    /** Collection menu "Analyze Schema...": asks for the feature first, as the toolbar and the Tools menu do. */
    public void openSchemaAnalyzer() {
        // When the prompt is declined, no tab opens.
        if (AppRuntime.promptForFeature(AppWindow.getShell(), Feature.SCHEMA_EXPLORER)) {
            openSchemaTab();
        }
    }

    /** Opens the tool that fits the selection: the schema of a selected collection, else a comparison. */
    public void open() {
        if (selectedCollection() != null) {
            openSchemaTab();
        } else {
            openCompareAndSync();
        }
    }

    private void openSchemaTab() {
        CollectionTarget collection = selectedCollection();
        // Without a selected collection the user is told to pick one, and no tab is created.
        if (collection == null) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Select collection",
                    "Please select a collection in the connection tree in the left-hand pane.");
            return;
        }
        TabManager tabs = appWindow.getTabFolder();
        TabContainer container = tabs.getActiveContainer();
        // The tab is created in the active container, and the schema view is built in that same
        // container.
        ClosableTab item = tabs.createTab(container);
        item.setShowClose(true);
        SchemaTab schemaTab = SchemaTab.create(container, collection.getConnection(), collection.getDatabaseName(), collection.getName());
        item.setText("Schema: " + collection.getName());
        item.setControl(schemaTab);
        // Added only after its text and control are set.
        tabs.addTab(item);
    }

    private CollectionTarget selectedCollection() {
        TreeItem[] selection = appWindow.getTreePanel().getSelectedItems();
        // A null or empty selection gives null.
        if (selection == null || selection.length == 0) {
            return null;
        }
        // Only the first selected item counts: a collection followed by a database gives the
        // collection, and a database followed by a collection gives null.
        Object data = selection[0].getData();
        return data instanceof CollectionTarget collection ? collection : null;
    }
}
