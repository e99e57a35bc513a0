/*
 * Two getters: the target says which collection, and the path says which item within it.
 */
package t3.utils.model;

import t3.utils.tree.CollectionTarget;

/**
 * A place inside a collection's part of the tree, such as one index: the collection and the path
 * of the item in it (the index name). Opening such an item opens the index manager on it.
 */
public interface NodeLocation {

    CollectionTarget getTarget();

    /** The item within the collection, e.g. an index name; null for the collection itself. */
    String getPath();
}
