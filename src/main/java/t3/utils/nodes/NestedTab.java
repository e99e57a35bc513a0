/*
 * Tree node below a collection that finds the collection it belongs to by climbing its ancestors.
 */
package t3.utils.nodes;

import t3.utils.tree.CollectionNode;
import t3.utils.tree.ConnectionTab;

/**
 * A node nested below a collection in a connection tree (for example the files of a GridFS
 * bucket); it knows the collection it belongs to.
 */
public class NestedTab extends ConnectionTab {

    public NestedTab(String name, ConnectionTab parent) {
        super(name, parent);
    }

    /** The collection the node lies in, or null. */
    public CollectionNode getCollection() {
        // Starts from the parent, not this node, and returns the nearest CollectionNode above;
        // null when the root is reached without one.
        for (ConnectionTab node = getParent(); node != null; node = node.getParent()) {
            if (node instanceof CollectionNode collection) {
                return collection;
            }
        }
        return null;
    }
}
