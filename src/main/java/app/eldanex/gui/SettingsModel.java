/*
 * Brings open tabs and the server tree in line after database operations. For dropped databases or
 * collections it finds the tabs that work on them and closes them. Renamed collections get
 * retitled tabs, dropped indexes leave the tree, and a newly opened connection is revealed in the
 * tree. Tabs are looked up across every tab folder, matched by connection id, database name and,
 * when given, collection name. Errors are shown in a dialog only while the main shell is still
 * alive.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.IndexNode;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * Keeps the window's open tabs in line with what database operations changed: tabs of dropped
 * databases and collections are closed, tabs of a renamed collection are retitled, a newly opened
 * connection is selected in the tree, and failures are reported.
 */
public class SettingsModel extends GlobalToolBar {

    private final AppWindow appWindow;

    public SettingsModel(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /** Closes the tabs that work on one of the dropped databases. */
    public void removeDatabases(List<ContainerNode> databases) {
        for (ContainerNode database : databases) {
            // A null collection name makes tabsOf match every tab on the database, whatever its
            // collection.
            closeTabs(database.getConnection(), database.getName(), null);
        }
    }

    /** Closes the tabs that work on one of the dropped collections or views. */
    public void removeCollections(List<CollectionNode> collections) {
        for (CollectionNode collection : collections) {
            closeTabs(collection.getConnection(), collection.getDatabaseName(), collection.getName());
        }
    }

    /** Takes dropped indexes out of the server tree. */
    public void removeIndexes(List<IndexNode> indexes) {
        for (IndexNode index : indexes) {
            ConnectionTab parent = index.getParent();
            // The index is removed from the model before the viewer is refreshed, so the refresh
            // no longer shows it.
            index.remove();
            TreePanel tree = appWindow.getTreePanel();
            if (tree != null && !tree.getTree().isDisposed()) {
                // Only the parent's subtree is refreshed. A top-level index without a parent
                // refreshes from the viewer's input, that is the whole tree.
                tree.getTreeViewer().refresh(parent == null ? tree.getTreeViewer().getInput() : parent);
            }
        }
    }

    /** Retitles the tabs of a collection or view that was renamed (their titles name it). */
    public void renameItem(CollectionTarget collection, String newName) {
        String oldName = collection.getName();
        // A missing old name or an unchanged name leaves the tabs alone. Tabs are looked up under
        // the old name, since their documents still carry it.
        if (oldName == null || oldName.equals(newName)) {
            return;
        }
        for (ClosableTab tab : tabsOf(collection.getConnection(), collection.getDatabaseName(), oldName)) {
            // Every occurrence of the old name in the title is replaced. For example, renaming
            // "logs" to "audit" turns "logs @ shop" into "audit @ shop".
            tab.setText(tab.getText().replace(oldName, newName));
        }
    }

    /** Selects the connection's node in the server tree once it is open. */
    public void selectConnection(ProjectNode connectionNode, String connectionName) {
        // A missing node, or one the window can't reveal, is only logged at debug level.
        if (connectionNode == null || !appWindow.revealNode(connectionNode, true)) {
            org.pmw.tinylog.Logger.debug("Connection {} is not in the tree", connectionName);
        }
    }

    public void showDatabaseError(Throwable error) {
        showError("Database operation failed", error);
    }

    public void showConnectionError(Throwable error) {
        showError("Connection failed", error);
    }

    private void showError(String title, Throwable error) {
        Shell shell = AppWindow.getShell();
        // A null error, or a shell that is already disposed, shows nothing.
        if (error == null || SwtUtils.isDisposed(shell)) {
            return;
        }
        MessageDialogs.showThrowableDialog(shell, title, error);
    }

    private void closeTabs(Connection connection, String database, String collection) {
        for (ClosableTab tab : tabsOf(connection, database, collection)) {
            TabFolder folder = tab.getOwner().getControl();
            // Each tab is closed through the folder that owns it, because matches can come from
            // any window's folder.
            folder.closeTab(tab, false);
        }
    }

    /** The tabs of all windows that work on the database (and collection, when given) of the connection. */
    private static List<ClosableTab> tabsOf(Connection connection, String database, String collection) {
        return TabFolder.allFolders().stream()
                .flatMap(folder -> java.util.Arrays.stream(folder.getTabs()))
                .filter(tab -> {
                    DocumentTab content = tab.getContent();
                    // Only DocumentTab2 content carries database and collection names, so other or
                    // disposed tabs never match.
                    if (!(content instanceof DocumentTab2 document) || content.isDisposed()) {
                        return false;
                    }
                    // A null connection matches nothing. The connection is compared by id, so two
                    // connection objects with the same id count as the same.
                    return connection != null && content.getConnection() != null
                            && Objects.equals(content.getConnection().getId(), connection.getId())
                            && Objects.equals(document.getDatabaseName(), database)
                            && (collection == null || Objects.equals(document.getCollectionName(), collection));
                })
                .toList();
    }
}
