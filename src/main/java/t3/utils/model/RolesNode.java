/*
 * Labelled Roles and placed under a database node; getDatabase casts the tab's parent back to
 * ContainerNode.
 */
package t3.utils.model;

import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/**
 * The "Roles" entry of a database in the connection tree; opening it opens role management.
 */
public class RolesNode extends ConnectionTab {

    public RolesNode(ContainerNode database) {
        super("Roles", database);
    }

    public ContainerNode getDatabase() {
        return (ContainerNode) getParent();
    }
}
