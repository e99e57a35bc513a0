/*
 * Base for tree items backed by stored resources. On top of PersistedItem it adds whether the item
 * is a folder and when and by whom it last changed; subclasses decide both. Metadata is an
 * immutable pair of change time and author.
 */
package t3.model.resource.tree;

import java.time.Instant;

import t3.explorer.tree.nodes.PersistedItem;

/**
 * A stored resource in a tree: a folder (holding other items) or a single resource, with the time
 * and author of its last change.
 */
public abstract class ContainerItem extends PersistedItem {

    /**
     * The name is passed straight to PersistedItem.
     */
    protected ContainerItem(String name) {
        super(name);
    }

    public abstract boolean isFolder();

    /** When and by whom the resource was last changed. */
    public abstract Metadata getInfo();

    /**
     * Last change of a resource: when and by whom (null when unknown).
     */
    public static final class Metadata {

        private final Instant modifiedOn;
        private final String modifiedBy;

        /**
         * Either part may be null when the time or the author of the change is not known.
         */
        public Metadata(Instant modifiedOn, String modifiedBy) {
            this.modifiedOn = modifiedOn;
            this.modifiedBy = modifiedBy;
        }

        public Instant getModifiedOn() {
            return modifiedOn;
        }

        public String getModifiedBy() {
            return modifiedBy;
        }

        /**
         * Returns the same field as getModifiedOn; both pairs of accessors read the same two
         * values.
         */
        public Instant getLastModified() {
            return modifiedOn;
        }

        public String getLastModifiedBy() {
            return modifiedBy;
        }
    }
}
