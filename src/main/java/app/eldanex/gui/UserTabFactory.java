/*
 * Opens user and role panels as closable tabs for the database selected in the server tree. Both
 * public methods hand a panel-building lambda to open. open checks the selection, creates a tab in
 * the active container, lets the lambda build the panel in that same container, then titles the
 * tab, sets the panel as its control and adds it. When no database with a connection is selected,
 * an info message is shown and null is returned, so callers must handle a null panel.
 */
package app.eldanex.gui;


import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import app.utils.connman.Connection;
import t3.eldanex.gui.users.UsersPanel;
import t3.eldanex.gui.users.UsersTab;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;
import t3.utils.tree.ContainerNode;

/**
 * Opens user and role management (Manage Users, Manage Roles) for the database selected in the
 * server tree, in a new tab of the main window.
 */
final class UserTabFactory {

    private UserTabFactory() {
    }

    /** Manage Users: the users of the selected database. */
    static UsersTab createEditorPanel(AppWindow window) {
        return open(window, "Users", (container, connection, database) -> {
            UsersTab tab = UsersTab.create(container, window, connection, database, null);
            // The new tab reads the users of the database, as UsersPanel.create reads its roles.
            tab.refresh();
            return tab;
        });
    }

    /** Manage Roles: the roles of the selected database. */
    static UsersPanel createResultPanel(AppWindow window) {
        return open(window, "Roles", (container, connection, database) ->
                UsersPanel.create(container, window, connection, database));
    }

    /**
     * Builds one tab's panel from the container the tab lives in, the selected database's
     * connection and the database name.
     */
    private interface PanelMaker<T extends Control> {
        T make(Composite container, Connection connection, String database);
    }

    private static <T extends Control> T open(AppWindow window, String what, PanelMaker<T> maker) {
        ContainerNode database = window.getTreePanel().getSelectedDatabase();
        // A selected database without a connection counts as no selection, because the panel
        // makers need the connection.
        if (database == null || database.getConnection() == null) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Select database",
                    "Please select a database in the connection tree in the left-hand pane.");
            return null;
        }
        TabManager tabs = window.getTabFolder();
        TabContainer container = tabs.getActiveContainer();
        // The tab is created before the panel is made because the panel is built with this same
        // container as its parent.
        ClosableTab tab = tabs.createTab(container);
        tab.setShowClose(true);
        T panel = maker.make(container, database.getConnection(), database.getName());
        // The title joins the label and the database name, e.g. "Roles" and a database named admin
        // give "Roles: admin".
        tab.setText(what + ": " + database.getName());
        tab.setControl(panel);
        tabs.addTab(tab);
        return panel;
    }
}
