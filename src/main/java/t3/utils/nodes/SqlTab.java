/*
 * SQL node of a database that finds the name of that database by climbing the tree.
 */
package t3.utils.nodes;

import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/**
 * The SQL node of a database in a connection tree.
 */
public class SqlTab extends ConnectionTab {

    public SqlTab(String name, ConnectionTab parent) {
        super(name, parent);
    }

    /** The name of the database the node lies in, or null above the databases. */
    public String getDatabaseName() {
        // Starts at this node and climbs the parents; the first ContainerNode gives the name, else
        // null.
        for (ConnectionTab node = this; node != null; node = node.getParent()) {
            if (node instanceof ContainerNode database) {
                return database.getName();
            }
        }
        return null;
    }
}
