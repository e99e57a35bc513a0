package t3.utils.tree.group;

import t3.utils.tree.ContainerNode;

/**
 * A folder of a database node in the connection tree (its collections or views).
 */
public interface DatabaseGroup {

    /** The database node the folder belongs to. */
    ContainerNode getDatabase();
}
