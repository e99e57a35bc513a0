/*
 * Extends the per-source action owner with the chosen target connection and two check options. It
 * also adapts connection tree nodes to the page's small target interfaces.
 */
package t3.utils.export.importer;

import app.utils.gui.CheckAction;
import t3.utils.export.connection.ConnectionInfo;
import t3.utils.tree.ConnectionTab;

/**
 * A page that chooses the target connection of an import and offers per-source actions: the
 * connection node chosen, and two options that switch the actions on and off.
 */
abstract class ImportTargetPage extends ConnectionOwner {

    /** The target connection node; null while none is chosen. */
    TargetNode connectionNode;
    CheckAction firstOption;
    CheckAction secondOption;

    /** A chosen target connection node. */
    interface TargetNode {
        TargetConnection getConnection();
    }

    /** The connection of a target node as the page shows it. */
    interface TargetConnection {
        String getName();

        /** True when the connection's read-only lock is on. */
        boolean isLocked();
    }

    /** Wraps a connection tree node as the page's target. */
    static TargetNode nodeOf(ConnectionTab node) {
        // Each call makes a new adapter that reads the node's connection config whenever asked, so
        // the name and lock state follow later config changes.
        return () -> new TargetConnection() {
            @Override
            public String getName() {
                return node.getConnection().getConfig().getName();
            }

            @Override
            public boolean isLocked() {
                // The lock is the config's read-only flag.
                return node.getConnection().getConfig().isReadOnly();
            }
        };
    }

    abstract ConnectionInfo getConnectionInfo();

    /** True once everything the import needs is chosen. */
    abstract boolean isConfigured();
}
