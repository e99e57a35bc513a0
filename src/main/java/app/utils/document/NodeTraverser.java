/*
 * Lets Guava's tree traversals walk field nodes through getChildren, as FieldNode.getDescendants
 * does for its pre-order list.
 */
package app.utils.document;

import com.google.common.collect.TreeTraverser;

/**
 * traverse over field nodes via their children
 *
 */
class NodeTraverser extends TreeTraverser {
    final FieldNode root;
    NodeTraverser(FieldNode root) {
        this.root = root;
    }
    public Iterable childrenOf(FieldNode node) {
        return node.getChildren();
    }
    @Override
    public Iterable children(Object node) {
        // Every node must be a FieldNode, or this cast throws.
        return childrenOf((FieldNode) node);
    }
}
