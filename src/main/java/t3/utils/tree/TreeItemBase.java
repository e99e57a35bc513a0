/*
 * Serves as the base for nodes that stand outside the parent-child links. They are built with no
 * name and no parent, so subclasses supply the name and the owning database, and the connection is
 * reached through that database instead of by walking up the tree.
 */
package t3.utils.tree;

import app.utils.connman.Connection;

/**
 * A node of the connection tree that is not read from the server's namespace listing but stands for something
 * of a database or collection (e.g. its search indexes): it knows the database it belongs to and works on that
 * database's connection.
 */
public abstract class TreeItemBase extends ConnectionTab {

    protected TreeItemBase() {
        // With no parent, the node is added to no children list and never counts as removed.
        super(null, null);
    }

    @Override
    public abstract String getName();

    /** The database node this item belongs to. */
    public abstract ContainerNode getRoot();

    @Override
    public Connection getConnection() {
        ContainerNode root = getRoot();
        return root == null ? null : root.getConnection();
    }
}
