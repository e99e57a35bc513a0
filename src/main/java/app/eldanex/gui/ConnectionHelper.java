/*
 * Static helpers that reach the main window through AppWindow.getInstance. They do nothing, or
 * answer false, when the window, its tree panel or its connection holder is missing. They reload
 * every open connection, redraw the tree and the active tab, check whether a connection has a node
 * in the tree, and connect from a stored configuration.
 */
package app.eldanex.gui;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionOperation;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.tree.ProjectNode;

/**
 * The main window's open connections in the server tree: whether one is shown, opening one there,
 * and reading or showing them all again.
 */
final class ConnectionHelper {

    /**
     * Not instantiable; every member is static.
     */
    private ConnectionHelper() {
    }

    /** Reads the databases and collections of every open connection again from the servers. */
    static void reload() {
        AppWindow window = AppWindow.getInstance();
        AppConnections connections = window == null ? null : window.getMongoApp();
        if (connections == null) {
            return;
        }
        for (ProjectNode node : connections.getNodes()) {
            // Each node's connection is refreshed with the holder's refresh method as the
            // callback.
            connections.refreshConnection(node.getConnection(), node, connections::refresh);
        }
    }

    /** Shows the tree and the active tab again (e.g. after the date display settings changed). */
    static void refreshAll() {
        AppWindow window = AppWindow.getInstance();
        if (window == null || window.getTreePanel() == null) {
            return;
        }
        window.getTreePanel().refresh();
        window.refreshActiveTab();
    }

    /** Whether the connection is open in the server tree. */
    static boolean hasConnection(Connection connection) {
        AppWindow window = AppWindow.getInstance();
        // A null connection gives false without looking at the tree.
        return connection != null && window != null && window.getTreePanel() != null
                && window.getTreePanel().findProjectNode(connection) != null;
    }

    /** Opens the connection's settings in the server tree (or selects it there when it is open). */
    static void connectTo(Connection connection) {
        AppWindow window = AppWindow.getInstance();
        if (connection == null || window == null || window.getMongoApp() == null) {
            return;
        }
        // Connects from the connection's stored configuration rather than from the Connection
        // object itself.
        window.getMongoApp().connect(connection.getConfig(), true, ConnectionOperation.CONNECT);
    }
}
