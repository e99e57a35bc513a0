/*
 * Names a fixed folder inside a database node whose children the database itself fills. Loading is
 * passed up to the database, so the folder's own loaded flag is never set and isLoaded on a folder
 * stays false.
 */
package t3.utils.tree;

import t3.utils.tree.group.DatabaseGroup;

/**
 * A folder inside a database node, e.g. "Collections" or "Views".
 */
public class GroupNode extends ConnectionTab implements DatabaseGroup {

    public GroupNode(String name, ContainerNode container) {
        super(name, container);
    }

    /**
     * The database node this folder is in.
     */
    public ContainerNode getContainer() {
        return (ContainerNode) getParent();
    }

    @Override
    public ContainerNode getDatabase() {
        return getContainer();
    }

    @Override
    protected void ensureLoaded() {
        getContainer().ensureLoaded();
    }
}
