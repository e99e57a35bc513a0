/*
 * Places collection-like nodes in the tree: each lookup walks up the parents from the folder to
 * its database node and then to the connection node, and returns null as soon as a link is
 * missing.
 */
package t3.utils.tree;

import org.eclipse.jface.viewers.StyledString;

/**
 * A collection-like node (collection or view) inside a database folder of a connection tree.
 */
public class CollectionNode extends ConnectionTab implements t3.utils.j.DatabaseChildNode {

    public CollectionNode(String name, GroupNode group) {
        super(name, group);
    }

    /**
     * The folder this node is in.
     */
    public GroupNode getGroup() {
        // Casts the parent, so the node must have been built under a GroupNode.
        return (GroupNode) getParent();
    }

    /**
     * The database node this node is in.
     */
    public ContainerNode getDatabase() {
        GroupNode group = getGroup();
        return group == null ? null : group.getContainer();
    }

    public String getDatabaseName() {
        ContainerNode database = getDatabase();
        return database == null ? null : database.getName();
    }

    public ProjectNode getProject() {
        ContainerNode database = getDatabase();
        return database == null ? null : database.getProject();
    }

    /**
     * "database.collection".
     */
    public String getDisplayName() {
        // For collection "orders" in database "shop" this gives "shop.orders".
        return getDatabaseName() + "." + getName();
    }

    /**
     * The name with the database as a grey qualifier.
     */
    public StyledString getStyledName() {
        // For the same node the text is "orders (shop)", with the bracketed part drawn in the
        // qualifier style.
        return new StyledString(getName()).append(" (" + getDatabaseName() + ")", StyledString.QUALIFIER_STYLER);
    }
}
