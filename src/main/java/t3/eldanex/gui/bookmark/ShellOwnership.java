/*
 * Takes a snapshot of a query browser's selection as final flags. The constructor reads the
 * selected tree items once and keeps those whose data is a ResourceItem; every flag is derived
 * from that list. The object does not follow later selection changes, so a new one is needed after
 * each change. Several flags build on others: writable on readOnlyFolder, deletable on canDelete,
 * and canEdit on writable.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

import app.explorer.tree.BookmarkItem;
import app.explorer.tree.GroupNode;
import app.explorer.tree.ResourceItem;
import sharing.QueryResource;

/**
 * What the selection of a query browser allows, worked out once from the selected nodes: whether
 * something (one thing, a folder, a locked or shared query) is selected and whether it may be
 * edited or deleted. Toolbars and shortcuts enable their actions from it.
 */
public class ShellOwnership {

    /** Whether the browser is the active one. */
    public final boolean active;
    public final boolean hasSelection;
    public final boolean singleSelection;
    /** A folder (or a group) is among the selection. */
    public final boolean folder;
    public final boolean folderSelected;
    /** A read-only or locked query is among the selection. */
    public final boolean locked;
    public final boolean readOnly;
    /** Something in a shared folder is among the selection. */
    public final boolean shared;
    /** The selection lies where the user may make changes. */
    public final boolean writable;
    /** The folder holding the selection does not allow changes. */
    public final boolean readOnlyFolder;
    /** The selection is made of saved queries and folders that may be deleted. */
    public final boolean deletable;
    public final boolean canDelete;
    /** A single saved query is selected and may be edited. */
    public final boolean canEdit;

    public ShellOwnership(BookmarkBrowser browser, boolean active) {
        this.active = active;
        List<ResourceItem> items = new ArrayList<>();
        // A missing or disposed tree leaves the list empty, which makes every selection flag
        // false.
        if (browser.getTree() != null && !browser.getTree().isDisposed()) {
            for (TreeItem item : browser.getTree().getSelection()) {
                // Tree items whose data is not a ResourceItem are ignored.
                if (item.getData() instanceof ResourceItem resourceItem) {
                    items.add(resourceItem);
                }
            }
        }
        hasSelection = !items.isEmpty();
        singleSelection = items.size() == 1;
        folder = items.stream().anyMatch(ShellOwnership::isFolder);
        folderSelected = folder;
        readOnly = items.stream().anyMatch(ShellOwnership::isReadOnly);
        // Read-only entries count as locked even when they have no lock.
        locked = readOnly || items.stream().anyMatch(ShellOwnership::isLocked);
        shared = items.stream().anyMatch(item -> !item.isLocal());
        // A single item in a folder that refuses edits makes the whole selection count as a
        // read-only folder.
        readOnlyFolder = items.stream().anyMatch(item -> item.getGroupNode() != null && !item.getGroupNode().canEdit());
        writable = hasSelection && !readOnlyFolder;
        // canDelete only needs every item to be a BookmarkItem and ignores folder permissions;
        // deletable adds that check.
        canDelete = hasSelection && items.stream().allMatch(BookmarkItem.class::isInstance);
        deletable = canDelete && !readOnlyFolder;
        // items.get(0) only runs when singleSelection holds, because && short-circuits. One query
        // in an editable folder gives canEdit true; the same query selected together with a folder
        // gives false.
        canEdit = singleSelection && !folder && items.get(0) instanceof BookmarkItem && writable;
    }

    private static boolean isFolder(ResourceItem item) {
        // Any node that is not a BookmarkItem counts as a folder, so a GroupNode or any other node
        // type sets folder.
        return item instanceof GroupNode || item instanceof BookmarkItem bookmark && bookmark.isFolder()
                || !(item instanceof BookmarkItem);
    }

    private static boolean isReadOnly(ResourceItem item) {
        return item instanceof BookmarkItem bookmark && bookmark.getEntry().isReadOnly();
    }

    private static boolean isLocked(ResourceItem item) {
        if (item instanceof BookmarkItem bookmark) {
            QueryResource resource = bookmark.getResource();
            return resource != null && resource.getLock() != null;
        }
        return false;
    }
}
