/*
 * Turns a node selected in the tree into a database or server connection source, checking the more
 * specific node kinds first.
 */
package t3.utils.export.sources;

import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * Makes connection sources from nodes picked in a connection tree.
 */
public final class ConnectionSourceFactory {

    private ConnectionSourceFactory() {
    }

    /**
     * A database source for a database node (a collection node gives its database), a server
     * source for a connection node; null for anything else.
     */
    public static OptionsPanelBase fromSelection(Object node) {
        // A collection node maps to its database, not to the collection; a node whose connection
        // is null isn't taken here and goes on to the next check.
        if (node instanceof CollectionNode collection && collection.getConnection() != null) {
            return new DatabaseConnectionSource(collection.getConnection().getId(), collection.getDatabaseName());
        }
        if (node instanceof ContainerNode database && database.getConnection() != null) {
            return new DatabaseConnectionSource(database.getConnection().getId(), database.getDatabaseName());
        }
        if (node instanceof ProjectNode connection && connection.getConnection() != null) {
            return new ServerConnectionSource(connection.getConnection().getId());
        }
        // Any other selection, including null, gives null.
        return null;
    }
}
