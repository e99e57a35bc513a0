/*
 * A ConnectionTab labelled Indexes, built on a collection target that it also keeps for getTarget,
 * so that handlers can reach the collection directly.
 */
package t3.utils.model;

import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;

/**
 * The "Indexes" entry of a collection in the connection tree; opening it shows or hides the
 * collection's index manager.
 */
public class ObjectNode extends ConnectionTab {

    private final CollectionTarget target;

    public ObjectNode(CollectionTarget target) {
        super("Indexes", target);
        this.target = target;
    }

    /** The collection whose indexes this entry stands for. */
    public CollectionTarget getTarget() {
        return target;
    }
}
