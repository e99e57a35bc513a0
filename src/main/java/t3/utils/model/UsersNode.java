/*
 * Labelled Users and placed under a database node; getDatabase casts the tab's parent back to
 * ContainerNode.
 */
package t3.utils.model;

import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/** The "Users" entry of a database in the connection tree; opening it opens user management. */
public class UsersNode extends ConnectionTab {

    public UsersNode(ContainerNode database) {
        super("Users", database);
    }

    public ContainerNode getDatabase() {
        return (ContainerNode) getParent();
    }
}
