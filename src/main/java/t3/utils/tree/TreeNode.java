package t3.utils.tree;

/**
 * A leaf of the connection tree kept by an {@link ItemSource} (e.g. one search index); its source is the node
 * that holds it.
 */
public interface TreeNode extends InputAction {
}
