package t3.utils.tree;

/**
 * A sidebar node that stands for something under a connection tree node (for example a
 * collection's search indexes): it names the tree node it was made from.
 */
public interface InputAction {
    /**
     * The connection tree node this node belongs to.
     */
    ConnectionTab getSource();
}
