/*
 * Sits at the root of a connection tree and owns the Connection that every descendant reaches
 * through getConnection. Loading lists the server's database names and adds a ContainerNode for
 * each one not yet present.
 */
package t3.utils.tree;

import java.util.ArrayList;
import java.util.List;

import app.utils.connman.Connection;

/**
 * The top node of a connection tree: one open connection, with its databases below.
 */
public class ProjectNode extends ConnectionTab {

    private final Connection connection;

    public ProjectNode(Connection connection) {
        // A null parent makes this a root: the getPath of its descendants starts with this display
        // name, and the node never counts as removed.
        super(connection.getDisplayName(), null);
        this.connection = connection;
    }

    public static ProjectNode wrap(Connection connection) {
        return new ProjectNode(connection);
    }

    @Override
    public Connection getConnection() {
        // Returns the field directly, which ends the upward search that the getConnection of every
        // other node makes.
        return connection;
    }

    @Override
    protected void fetchChildren(Connection conn) {
        for (String database : conn.getDatabaseNames()) {
            if (existingChild(database, ContainerNode.class) == null) {
                // These nodes are marked as coming from the server, so invalidate removes them and
                // the next load recreates them.
                new ContainerNode(database, this, true);
            }
        }
    }

    /**
     * The database node with this name, or null.
     */
    public ContainerNode findDatabase(String name) {
        ConnectionTab child = findChild(name);
        // Loads the database list first, so this can reach the server.
        return child instanceof ContainerNode ? (ContainerNode) child : null;
    }

    public List<ContainerNode> getContainers() {
        List<ContainerNode> databases = new ArrayList<>();
        for (ConnectionTab child : getChildren()) {
            if (child instanceof ContainerNode) {
                databases.add((ContainerNode) child);
            }
        }
        return databases;
    }

    public void removeDatabase(ContainerNode database) {
        // Only detaches the node from the tree; nothing is done on the server.
        database.remove();
    }
}
