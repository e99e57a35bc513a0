/*
 * Opens IntelliShell tabs. Every entry point ends in openOn, which checks the feature and works
 * out a connection and database from an explicit argument, the tree selection or the active tab.
 * It then creates, titles and registers a closable tab through the window's TabManager. The
 * callback variant reports a missing tab or a runtime exception as a failure instead.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.TreeItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.connman.Connection;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * Opens IntelliShell tabs: on the connection and database selected in the connection tree (a
 * collection gives its database, a connection its default database "test"), or else on the
 * connection of the active tab.
 */
final class PanelOpener {

    /**
     * Used when the chosen source yields no database, e.g. a connection node or an active tab.
     */
    private static final String DEFAULT_DATABASE = "test";

    private PanelOpener() {
    }

    /** Opens an IntelliShell tab for the selection. */
    static IntelliShellTab open(AppWindow appWindow, TabContainer tabFolder) {
        return openFor(appWindow, tabFolder, "panel");
    }

    /**
     * Opens an IntelliShell tab for the selection; the segue names where it was opened from (menu,
     * tool bar).
     */
    static IntelliShellTab openCode(AppWindow appWindow, TabContainer tabFolder, String segue) {
        return openFor(appWindow, tabFolder, segue);
    }

    /**
     * Opens an IntelliShell tab and hands it to the callback's success consumer (e.g. to put a
     * query into its editor); false when no tab could be opened.
     */
    static boolean open(AppWindow appWindow, TabContainer tabFolder, CallbackFunction callback, String segue) {
        IntelliShellTab tab;
        try {
            tab = openFor(appWindow, tabFolder, segue);
        } catch (RuntimeException e) {
            callback.failed(e);
            return false;
        }
        // A null tab covers both a refused feature prompt and the lack of a usable connection;
        // both are reported with the same IllegalStateException.
        if (tab == null) {
            callback.failed(new IllegalStateException("No connection selected"));
            return false;
        }
        callback.succeeded(tab);
        return true;
    }

    /** As {@link #open(AppWindow, TabContainer, CallbackFunction, String)} with the main window. */
    static void openFunction(TabContainer tabFolder, CallbackFunction callback, String segue) {
        open(AppWindow.getInstance(), tabFolder, callback, segue);
    }

    private static IntelliShellTab openFor(AppWindow appWindow, TabContainer tabFolder, String segue) {
        return openOn(appWindow, tabFolder, null, null);
    }

    /**
     * Opens an IntelliShell tab on the connection and database (a saved script's target); with no
     * connection, on the selection as {@link #open(AppWindow, TabContainer)} does.
     */
    static IntelliShellTab openOn(AppWindow appWindow, TabContainer tabFolder, Connection connection, String database) {
        // The feature prompt comes first, so nothing is read from the tree when the feature is
        // refused.
        if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.INTELLISHELL)) {
            return null;
        }
        // The tree is read only when no connection was passed and a tree panel exists; an explicit
        // connection keeps its given database.
        TreeItem[] selection = connection != null || appWindow.getTreePanel() == null ? null
                : appWindow.getTreePanel().getSelectedItems();
        // Only the first selected item counts.
        Object data = selection == null || selection.length == 0 ? null : selection[0].getData();
        if (data instanceof CollectionNode collection) {
            connection = collection.getConnection();
            database = collection.getDatabaseName();
        } else if (data instanceof ContainerNode db) {
            connection = db.getConnection();
            database = db.getDatabaseName();
        } else if (data instanceof ProjectNode node) {
            connection = node.getConnection();
        }
        // Falls back to the active tab's connection; the database then stays as given or becomes
        // the default.
        if (connection == null && tabFolder != null) {
            DocumentTab active = tabFolder.getActiveTab();
            if (active != null) {
                connection = active.getConnection();
            }
        }
        if (connection == null) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Select connection",
                    "Please select a connection, database or collection in the connection tree in the left-hand pane.");
            return null;
        }
        // A blank database, such as spaces, is treated like null.
        if (database == null || database.isBlank()) {
            database = DEFAULT_DATABASE;
        }
        TabManager tabs = appWindow.getTabFolder();
        // The tab item is created in the given folder before the shell control exists; the control
        // and title are attached afterwards, and then the item is registered.
        ClosableTab item = tabs.createTab(tabFolder);
        item.setShowClose(true);
        IntelliShellTab tab = new IntelliShellTab(tabFolder, connection, database);
        item.setText("IntelliShell: " + connection.getDisplayName() + " " + database);
        item.setControl(tab);
        tabs.addTab(item);
        return tab;
    }
}
