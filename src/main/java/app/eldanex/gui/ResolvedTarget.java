/*
 * Immutable value the index manager is opened with: the collection, an index name used as the
 * filter, and a flag that means no filter. All three are fixed at construction and only read back.
 */
package app.eldanex.gui;

import t3.utils.tree.CollectionTarget;

/**
 * What the index manager opens on: the collection, the item in it to show (an index name, used as
 * the filter) and whether the whole collection is meant (flagged: no filter).
 */
final class ResolvedTarget {

    private final CollectionTarget target;
    private final String path;
    private final boolean flagged;

    ResolvedTarget(CollectionTarget target, String path, boolean flagged) {
        this.target = target;
        this.path = path;
        this.flagged = flagged;
    }

    CollectionTarget getTarget() {
        return target;
    }

    String getPath() {
        return path;
    }

    boolean isFlagged() {
        return flagged;
    }
}
