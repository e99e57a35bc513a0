/*
 * Represents a saved query or a query folder from FolderRegistry as a tree node. A folder builds
 * its whole subtree from the registry when it is constructed. The entry captured then is shown
 * until the tree is rebuilt, while loadEntry and the methods built on it (duplicate, loadAsync,
 * loadDetails) read the stored copy again in the background. Equality and hashing use only the
 * entry id, so rebuilt items map onto the same tree items. Group and CollectionInfo give the
 * folder ids under which new folders are created, shared or local.
 */
package app.explorer.tree;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import app.resources.queries.tree.ExplorerItem;
import app.utils.QueryTypeLabels;
import sharing.QueryResource;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.QueryDefinition;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.gui.icons.IconKey;

/**
 * A saved query or query folder in a resource tree. A folder item holds the items of the folder.
 * Items are equal when they show the same stored entry, so they survive a reload of the tree.
 */
public class BookmarkItem extends ExplorerItem {

    /**
     * The entry is fixed at construction, so the name, type and icon reflect the tree build, not
     * later edits in the store.
     */
    private final BookmarkEntry entry;
    /**
     * Volatile because loadEntry clears it from a background thread when the load finishes.
     */
    private volatile boolean busy;

    public BookmarkItem(BookmarkEntry entry) {
        super(entry.getName());
        this.entry = entry;
        if (entry.isFolder()) {
            // Children are read from the registry recursively here, so building a folder item
            // loads its whole subtree at once.
            for (BookmarkEntry child : FolderRegistry.INSTANCE.getChildren(entry.getId())) {
                addChild(new BookmarkItem(child));
            }
        }
    }

    public BookmarkEntry getEntry() {
        return entry;
    }

    @Override
    public String getName() {
        return entry.getName();
    }

    @Override
    public String getId() {
        return entry.getId().toString();
    }

    @Override
    public Object getModel() {
        return entry;
    }

    /** The saved query, or null for a folder. */
    @Override
    public SavedQuery getItem() {
        return entry instanceof SavedQuery query ? query : null;
    }

    @Override
    public boolean isFolder() {
        return entry.isFolder();
    }

    /** True when the entry is no longer in the store. */
    public boolean isMissing() {
        // The registry is queried on every call, so the answer can change without rebuilding the
        // item.
        return !FolderRegistry.INSTANCE.contains(entry.getId());
    }

    /** True while the entry is being loaded. */
    public boolean isBusy() {
        return busy;
    }

    /** True when the item stands for no stored entry. */
    public boolean isPlaceholder() {
        return isMissing();
    }

    /** Local items show no owner. */
    public boolean isOwnerHidden() {
        return isLocal();
    }

    /** The user who last changed the entry. */
    public QueryResource.Creator getOwner() {
        // The creator is built from the last modifier only; its first argument is always null
        // here.
        return new QueryResource.Creator(null, entry.getModifiedBy());
    }

    /** The entry as it is stored now (the stored copy when it changed since the tree was built). */
    public CompletableFuture<BookmarkEntry> loadEntry() {
        // The flag is set before the background lookup starts. whenComplete clears it after
        // success and after failure alike.
        busy = true;
        return CompletableFuture.supplyAsync(() -> {
            BookmarkEntry stored = FolderRegistry.INSTANCE.findById(entry.getId());
            // When the store no longer has the id, the captured entry is returned instead of null.
            return stored != null ? stored : entry;
        }).whenComplete((result, error) -> busy = false);
    }

    /**
     * Stores a copy of the saved query beside it, named "<name> (copy)", and gives the copy; a
     * folder is not copied and gives its stored entry.
     */
    public CompletableFuture<BookmarkEntry> duplicate() {
        return loadEntry().thenApply(loaded -> {
            if (loaded.isFolder()) {
                return loaded;
            }
            // The copy takes the loaded query's text and type with the current time. Its name,
            // parent folder and target are copied, so "Orders" becomes "Orders (copy)" in the same
            // folder.
            SavedQuery copy = FolderRegistry.newQuery(loaded.getQueryText(), loaded.getType(), Instant.now());
            copy.setName(loaded.getName() + " (copy)");
            copy.setParentId(loaded.getParentId());
            copy.setTarget(loaded.getTarget());
            FolderRegistry.save(copy, false);
            return copy;
        });
    }

    /** The saved query as it is stored now, or null for a folder. */
    public CompletableFuture<SavedQuery> loadAsync() {
        return loadEntry().thenApply(loaded -> loaded instanceof SavedQuery query ? query : null);
    }

    /** The saved query ready to be opened in a tab, or null for a folder. */
    public CompletableFuture<QueryDefinition> loadDetails() {
        return loadAsync().thenApply(query -> query == null ? null : new QueryDefinition(query));
    }

    /** The stored entry as a resource. */
    public QueryResource getResource() {
        return QueryResource.of(entry);
    }

    public QueryResource getQueryResource() {
        return getResource();
    }

    public CompletableFuture<QueryResource> getResourceAsync() {
        return CompletableFuture.completedFuture(getResource());
    }

    @Override
    public Metadata getInfo() {
        return new Metadata(entry.getModified(), entry.getModifiedBy());
    }

    public Metadata getMetadata() {
        return getInfo();
    }

    /** The words for the entry in menus: "script" for scripts, "query" otherwise. */
    public QueryTypeLabels getBookmarkType() {
        // Only entries whose type equals the SCRIPT type id get the INTELLI_SHELL labels; every
        // other type, folders included, gets BOOKMARK_MANAGER.
        return QueryTabType.getQueryType(SourceKind.SCRIPT.getTypeId().equals(entry.getType())
                ? QueryTabType.INTELLI_SHELL : QueryTabType.BOOKMARK_MANAGER);
    }

    /** True when the entry may be changed: it is not read-only and its group allows edits. */
    public boolean isModifiable() {
        GroupNode group = getGroupNode();
        // Without a group node only the entry's read-only flag decides.
        return !entry.isReadOnly() && (group == null || group.canEdit());
    }

    /** The folder this item belongs to (itself for a folder), for creating folders in it. */
    public Group getGroup() {
        // A folder uses its own id and a query uses its parent's. A null id is resolved later by
        // CollectionInfo.
        UUID folderId = entry.isFolder() ? entry.getId() : entry.getParentId();
        GroupNode group = getGroupNode();
        // Only a HashedNode group counts as shared; any other group, or none, gives a local
        // folder.
        return new Group(folderId, group instanceof HashedNode hashed ? hashed : null);
    }

    @Override
    public IconKey getIcon() {
        if (entry.isFolder()) {
            return IconKey.LocalFolder;
        }
        SourceKind kind = SourceKind.fromTypeId(entry.getType());
        // A type id SourceKind does not know falls back to the plain bookmark icon.
        return kind == null ? IconKey.Bookmark : kind.getIconType();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitBookmark(this);
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so an item rebuilt from an edited copy of the entry still equals
        // the old item.
        return o instanceof BookmarkItem other && Objects.equals(entry.getId(), other.entry.getId());
    }

    @Override
    public int hashCode() {
        return entry.getId().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The folder an item lies in, with the ids new folders get as their parent.
     */
    public static final class Group {

        private final CollectionInfo info;

        Group(UUID folderId, HashedNode sharedFolder) {
            this.info = new CollectionInfo(folderId, sharedFolder);
        }

        public CollectionInfo getCollectionInfo() {
            return info;
        }
    }

    /**
     * Where a folder lies: its own id and, in a shared folder, the shared folder's id.
     */
    public static final class CollectionInfo {

        private final UUID folderId;
        private final HashedNode sharedFolder;

        CollectionInfo(UUID folderId, HashedNode sharedFolder) {
            this.folderId = folderId;
            this.sharedFolder = sharedFolder;
        }

        public boolean isShared() {
            return sharedFolder != null;
        }

        /** The folder's id within the shared folder (new folders go inside it). */
        public String getSharedUuid() {
            // A null folder id means the top of the shared folder, so its query root id is used.
            return String.valueOf(folderId != null ? folderId : sharedFolder.getQueryRootId());
        }

        public String getUuid() {
            // A null folder id means the top level, so the registry's root id is used.
            return String.valueOf(folderId != null ? folderId : FolderRegistry.getRootId());
        }
    }
}
