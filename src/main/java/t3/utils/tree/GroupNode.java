package t3.utils.tree;

/**
 * A folder inside a database node, e.g. "Collections" or "Views".
 */
public class GroupNode extends ConnectionTab {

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
    protected void ensureLoaded() {
        getContainer().ensureLoaded();
    }
}
