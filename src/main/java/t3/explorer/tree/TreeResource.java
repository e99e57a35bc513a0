/*
 * Lets a resource tree read the owner details of a resource it shows.
 */
package t3.explorer.tree;

import t3.eldanex.gui.store.BookmarkEntry;

/**
 * A resource shown in a resource tree, with the details of its owner (id, holding folder, type).
 */
public interface TreeResource {

    BookmarkEntry.Details getOwnerInfo();
}
