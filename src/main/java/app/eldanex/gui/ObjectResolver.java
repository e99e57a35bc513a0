/*
 * Maps a tree element to a ResolvedTarget, trying index location, then indexes node, then
 * collection in that order. Anything else, or a node whose target is null, gives an empty result.
 */
package app.eldanex.gui;

import java.util.Optional;

import t3.utils.model.NodeLocation;
import t3.utils.model.ObjectNode;
import t3.utils.tree.CollectionTarget;

/**
 * Finds the collection (and index) a tree element stands for when the index manager is opened on
 * it: an index location opens filtered on that index, a collection or its "Indexes" entry opens
 * unfiltered.
 */
final class ObjectResolver {

    private ObjectResolver() {
    }

    static Optional<ResolvedTarget> resolve(Object object) {
        if (object instanceof NodeLocation location && location.getTarget() != null) {
            String path = location.getPath();
            // The third argument is true exactly when the path is null, the same value the two
            // collection cases pass.
            return Optional.of(new ResolvedTarget(location.getTarget(), path, path == null));
        }
        if (object instanceof ObjectNode indexes && indexes.getTarget() != null) {
            return Optional.of(new ResolvedTarget(indexes.getTarget(), null, true));
        }
        if (object instanceof CollectionTarget collection) {
            return Optional.of(new ResolvedTarget(collection, null, true));
        }
        return Optional.empty();
    }
}
