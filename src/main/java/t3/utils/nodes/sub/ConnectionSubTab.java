/*
 * Node directly under a connection that carries the database name it stands for, kept apart from
 * its display name.
 */
package t3.utils.nodes.sub;

import t3.utils.tree.ConnectionTab;

/**
 * A node directly below a connection in a connection tree that stands for one database (for
 * example a database the user may use without listing the databases).
 */
public class ConnectionSubTab extends ConnectionTab {

    private final String databaseName;

    public ConnectionSubTab(String name, String databaseName, ConnectionTab parent) {
        super(name, parent);
        this.databaseName = databaseName;
    }

    /**
     * Returns the stored name; unlike the other nodes, it does not climb the tree.
     */
    public String getDatabaseName() {
        return databaseName;
    }
}
