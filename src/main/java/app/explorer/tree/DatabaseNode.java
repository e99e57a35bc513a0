/*
 * A leaf node for a database that always shows the database icon and dispatches to the visitor's
 * database callback.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * A database of a connection in a resource tree.
 */
public class DatabaseNode extends ResourceItem {

    public DatabaseNode(String name) {
        super(name);
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Database;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitDatabaseNode(this);
    }
}
