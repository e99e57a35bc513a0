package t3.n.c;

import sharing.ResourceNode;

/**
 * An item whose position in the resource tree can be remembered: shared resources, identified by
 * their node in the shared folder.
 */
public interface PositionedItem {

    /** The item's node in its shared folder; null for an item that isn't shared. */
    ResourceNode getSharedNode();
}
