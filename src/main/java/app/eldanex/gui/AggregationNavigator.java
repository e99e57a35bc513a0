/*
 * Static helpers that open the tabs which work on one database location: data, SQL, export and
 * IntelliShell tabs. Each one gets a closable item from the window's TabManager, builds its
 * control inside the given tab container and registers the item with the manager. The tree-driven
 * entry points turn the connection tree's first selected node into a DocumentLocation through
 * selectedLocation. This class cannot be instantiated.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.eldanex.gui.sqltab.SqlTab;
import t3.utils.export.exporter.gui.ExportTab;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;
import task.model.ExportJob;
import utils.collectionview.CollectionViewTab;

/**
 * Opens the tabs that work on a collection (collection tab, SQL tab, export tab) for a location
 * or for the tree selection, reusing an open collection tab where one fits.
 */
final class AggregationNavigator {

    private AggregationNavigator() {
    }

    /** An IntelliShell tab (on the tree's selection, as File &gt; Open IntelliShell) with the code in its editor. */
    static void openCode(AppWindow appWindow, TabContainer tabFolder, String query) {
        // PanelOpener may return null, and in that case no script is set.
        IntelliShellTab tab = PanelOpener.openCode(appWindow, tabFolder, "queryCode");
        if (tab != null) {
            tab.setScript(query);
        }
    }

    /** The open collection tab on the location, brought forward, or a new one. */
    static DataTab open(AppWindow appWindow, TabContainer tabFolder, DocumentLocation location, String segue) {
        // A tab matches only when the connection id, the database name and the collection name are
        // all equal. A tab or location with no connection never matches, so that request always
        // opens a new tab.
        for (CTabItem item : tabFolder.getItems()) {
            if (item.getControl() instanceof DataTab tab && tab.getConnection() != null && location.getConnection() != null
                    && tab.getConnection().getId().equals(location.getConnection().getId())
                    && location.getDatabaseName().equals(tab.getDatabaseName())
                    && location.getCollectionName().equals(tab.getCollectionName())) {
                tabFolder.setSelection(item);
                return tab;
            }
        }
        return openFlagged(appWindow, tabFolder, location, segue);
    }

    /** Always a new collection tab on the location; the first page is read at once. */
    static DataTab openFlagged(AppWindow appWindow, TabContainer tabFolder, DocumentLocation location, String segue) {
        // The item comes from the window's TabManager, and addTab registers it after its control
        // is set. The same steps are used for the export and SQL tabs.
        TabManager tabs = appWindow.getTabFolder();
        ClosableTab item = tabs.createTab(tabFolder);
        item.setShowClose(true);
        DataTab tab = DataTab.create(tabFolder, appWindow, location.getConnection(), item,
                location.getDatabaseName(), location.getCollectionName());
        item.setControl(tab);
        tabs.addTab(item);
        // The new tab starts its query right away instead of waiting for the user.
        tab.runQuery(0, 0, true);
        return tab;
    }

    /** Runs the active tab's query again, if it is a collection tab. */
    static void refresh(AppWindow appWindow, TabContainer tabFolder) {
        CTabItem selection = tabFolder.getSelection();
        // No selected item, or a selected tab that is not a CollectionViewTab, makes this a no-op.
        Control control = selection == null ? null : selection.getControl();
        if (control instanceof CollectionViewTab tab) {
            tab.refresh();
        }
    }

    /** An export tab on the collection, starting from the query of the request. */
    static ExportTab open(AppWindow appWindow, TabContainer tabFolder, DocumentLocation location, ExportRequest request) {
        // The job is built from the location and the request before the tab, and it supplies the
        // tab item's title.
        ExportJob job = ExportJob.forCollection(location, request);
        TabManager tabs = appWindow.getTabFolder();
        ClosableTab item = tabs.createTab(tabFolder);
        item.setShowClose(true);
        ExportTab tab = ExportTab.create(tabFolder, item, job);
        tab.setJob(job);
        item.setText(job.getName());
        item.setControl(tab);
        tabs.addTab(item);
        return tab;
    }

    /** A SQL tab on the tree selection (toolbar SQL button); segue names where it was asked for. */
    static void runIn(AppWindow appWindow, TabContainer tabFolder, String segue) {
        // Passing false means a selected database is enough. For example, with a database node
        // selected, the SQL tab opens on that database with an empty collection name.
        DocumentLocation location = selectedLocation(appWindow, false);
        // A null location means the user has already been shown the selection message, so nothing
        // more is done.
        if (location != null) {
            runIn(appWindow, tabFolder, location, segue);
        }
    }

    static SqlTab runIn(AppWindow appWindow, TabContainer tabFolder, DocumentLocation location, String segue) {
        TabManager tabs = appWindow.getTabFolder();
        ClosableTab item = tabs.createTab(tabFolder);
        item.setShowClose(true);
        SqlTab tab = SqlTab.create(tabFolder, SWT.NONE, location.getConnection(), location.getDatabaseName(),
                location.getCollectionName() == null ? "" : location.getCollectionName(), appWindow, item);
        tabs.addTab(item);
        return tab;
    }

    /**
     * The selected collection, or the selected database when a collection is not required. Tells
     * the user and returns null when the selection does not fit.
     */
    private static DocumentLocation selectedLocation(AppWindow appWindow, boolean collectionRequired) {
        TreeItem[] selection = appWindow.getTreePanel().getSelectedItems();
        // Only the first selected tree item is looked at. A null or empty selection gives null
        // data and ends in the message below.
        Object data = selection == null || selection.length == 0 ? null : selection[0].getData();
        if (data instanceof CollectionTarget collection) {
            return new DocumentLocation(collection.getConnection(), collection.getDatabaseName(), collection.getName(), null);
        }
        // A ContainerNode is accepted only when no collection is required, and its name becomes
        // the database of the location.
        if (!collectionRequired && data instanceof ContainerNode database) {
            return new DocumentLocation(database.getConnection(), database.getName(), null, null);
        }
        // The same dialog is used for both cases: the title and the text change with
        // collectionRequired.
        MessageDialogs.showInfoMessage(AppWindow.getShell(), "Select " + (collectionRequired ? "collection" : "database"),
                "Please select a " + (collectionRequired ? "collection" : "database or collection")
                        + " in the connection tree in the left-hand pane.");
        return null;
    }
}
