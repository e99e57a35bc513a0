/*
 * Base for query explorer tree nodes that wrap a stored object: subclasses supply it through
 * getItem, and ContainerItem gets the name.
 */
package app.resources.queries.tree;

import t3.model.resource.tree.ContainerItem;

/**
 * A tree item of the query explorer that stands for a stored object (a saved query or folder).
 */
public abstract class ExplorerItem extends ContainerItem {

    protected ExplorerItem(String name) {
        super(name);
    }

    /** The stored object behind the item, or null when there is none. */
    public abstract Object getItem();
}
