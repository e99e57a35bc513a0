/*
 * View node that finds its database by climbing the tree and rejects names in the system
 * namespace.
 */
package t3.utils.nodes;

import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/**
 * A view of a database in a connection tree.
 */
public class ViewTab extends ConnectionTab {

    public ViewTab(String name, ConnectionTab parent) {
        super(name, parent);
    }

    /** The name of the database the node lies in, or null above the databases. */
    public String getDatabaseName() {
        // Starts at this node and climbs the parents; the first ContainerNode gives the name, and
        // the root without one gives null.
        for (ConnectionTab node = this; node != null; node = node.getParent()) {
            if (node instanceof ContainerNode database) {
                return database.getName();
            }
        }
        return null;
    }

    /** Views that the server does not support (time-series, system views) cannot be a target. */
    public boolean isUnsupported() {
        // Only names starting with "system." count as unsupported; a null name returns false.
        return getName() != null && getName().startsWith("system.");
    }
}
