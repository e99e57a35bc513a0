/*
 * Base for resource tree items tied to a stored entry. Subclasses expose that entry and its id as
 * a string, so nodes can be matched by id.
 */
package t3.explorer.tree.nodes;

import app.explorer.tree.ResourceItem;

/**
 * A tree node backed by a stored entry, so it can be found again by the entry's id (for example to
 * restore which folders were expanded).
 */
public abstract class PersistedItem extends ResourceItem {

    protected PersistedItem(String name) {
        super(name);
    }

    /** The id of the stored entry, as a string. */
    public abstract String getId();

    /** The stored entry, or null when the node has none (yet). */
    public abstract Object getModel();
}
