/*
 * Shows a connection or connection folder as a tree node. A folder finds its children by scanning
 * the full connection list for entries whose parent id is its id, and builds each child the same
 * way. Equality and hashing come from the wrapped connection.
 */
package app.explorer.tree;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import t3.utils.gui.icons.IconKey;
import t3.veltavio.connection.DatabaseConnection;

/**
 * A connection (or connection folder) kept in a Git repository, in a resource tree.
 */
public class ConnectionItem extends ResourceItem {

    private final DatabaseConnection connection;

    public ConnectionItem(DatabaseConnection connection, List<DatabaseConnection> all) {
        super(connection.getName());
        this.connection = connection;
        // Each folder scans the whole list again, so deep or wide trees cost one pass over all
        // connections per folder.
        if (connection.isFolder()) {
            all.stream()
                    .filter(other -> connection.getId().equals(other.getParentId()))
                    .forEach(other -> addChild(new ConnectionItem(other, all)));
        }
    }

    public String getId() {
        return connection.getId().toString();
    }

    public boolean isFolder() {
        return connection.isFolder();
    }

    /** Files of a repository work tree can always be changed. */
    public boolean isModifiable() {
        // Always true; no check is made on the connection.
        return true;
    }

    public CompletableFuture<DatabaseConnection> getConnectionAsync() {
        return CompletableFuture.completedFuture(connection);
    }

    @Override
    public String getName() {
        return connection.getName();
    }

    @Override
    public IconKey getIcon() {
        return connection.isFolder() ? IconKey.OpenConnectionsTreeFolder : IconKey.Server;
    }

    @Override
    public boolean isExpandable() {
        return connection.isFolder();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitConnection(this);
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their connections are equal, which lets the viewer's hash
        // lookup keep nodes across rebuilds.
        return o instanceof ConnectionItem other && connection.equals(other.connection);
    }

    @Override
    public int hashCode() {
        return connection.hashCode();
    }
}
