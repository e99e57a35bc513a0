/*
 * Tree node for one database that finds the enclosing database name by walking up its ancestors
 * and marks the admin, local and config databases as unsupported.
 */
package t3.utils.nodes;

import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/**
 * A database of a connection tree shown as its own node (for example in a member's list).
 */
public class DatabaseTab extends ConnectionTab {

    public DatabaseTab(String name, ConnectionTab parent) {
        super(name, parent);
    }

    /** The name of the database the node lies in, or null above the databases. */
    public String getDatabaseName() {
        // Starts at this node itself and climbs the parents; the first ContainerNode met gives the
        // name, else null at the root.
        for (ConnectionTab node = this; node != null; node = node.getParent()) {
            if (node instanceof ContainerNode database) {
                return database.getName();
            }
        }
        return null;
    }

    /** The admin, local and config databases cannot be a query target. */
    public boolean isUnsupported() {
        String name = getName();
        // Exact, case-sensitive match with the constants first, so a null name returns false.
        return "admin".equals(name) || "local".equals(name) || "config".equals(name);
    }
}
