/*
 * Reads the read-only flag from a tree node's connection settings; a missing node, connection or
 * connection config counts as writable, so the answer is then false.
 */
package app.eldanex.gui;

import app.utils.connman.Connection;
import t3.utils.tree.ConnectionTab;

/**
 * Whether a node of the connection tree may be changed: not when its connection is set up read-only.
 */
public final class ReadOnlyChecks {

    private ReadOnlyChecks() {
    }

    public static boolean isReadOnly(ConnectionTab node) {
        Connection connection = node == null ? null : node.getConnection();
        return connection != null && connection.getConfig() != null && connection.getConfig().isReadOnly();
    }
}
