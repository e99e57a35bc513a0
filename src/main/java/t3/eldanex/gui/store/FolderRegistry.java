/*
 * Keeps all saved queries and folders in one map keyed by id, with each entry's parent id forming
 * a tree below the local root. The file is loaded lazily on first access. Every store or delete
 * rewrites the whole file and then notifies listeners once the lock is released. Most static
 * helpers delegate to the shared INSTANCE. Location gives a folder-level handle to the local root,
 * a stored folder or a shared folder root, for creating and resolving resources.
 */
package t3.eldanex.gui.store;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.SettingsStore;
import sharing.QueryResource;
import sharing.SharedEntity;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.folder.FolderType;
import t3.eldanex.gui.folders.Folder;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.query.QueryTarget;
import t3.explorer.ResourceId;
import t3.utils.bookmarks.BookmarkSaveStatus;

/**
 * The saved-query store: folders and saved queries of all query tabs, kept in a tree below the
 * local root folder and saved to "saved-queries.settings" in the roaming app directory after every
 * change. Listeners are told after each change.
 */
public class FolderRegistry {

    /**
     * Stored entries are written as maps of strings under "ENTRIES", next to a "VERSION" number.
     */
    private static final String FILE_NAME = "saved-queries.settings";
    /**
     * Written to the file on every save; ensureLoaded does not read it back.
     */
    private static final int FILE_VERSION = 1;

    /** The id of the local root folder ("Local resources"). */
    private static final UUID LOCAL_ROOT_ID = UUID.nameUUIDFromBytes("saved-queries/local-root".getBytes());

    /** Ids of the built-in folders of each kind; the local store has the local root only. */
    public static final Set<UUID> ROOT_FOLDER = Set.of(LOCAL_ROOT_ID);
    /**
     * nameUUIDFromBytes derives the same UUID from the same string on every run, so these ids stay
     * stable across restarts without being saved.
     */
    public static final Set<UUID> SHARED_FOLDER = Set.of(UUID.nameUUIDFromBytes("saved-queries/shared".getBytes()));
    public static final Set<UUID> PERSONAL_FOLDER = Set.of(UUID.nameUUIDFromBytes("saved-queries/personal".getBytes()));
    public static final Set<UUID> ARCHIVE_FOLDER = Set.of(UUID.nameUUIDFromBytes("saved-queries/archive".getBytes()));
    public static final Set<UUID> TRASH_FOLDER = Set.of(UUID.nameUUIDFromBytes("saved-queries/trash".getBytes()));

    /**
     * Created with a null path, so it uses the roaming-directory file; QUERIES is the same object.
     */
    public static final FolderRegistry INSTANCE = new FolderRegistry(null);
    /** The store the query tabs save their queries to (the same store). */
    public static final FolderRegistry QUERIES = INSTANCE;

    private final Path file;
    /**
     * LinkedHashMap keeps insertion order, so the file lists entries in the order they were first
     * stored or loaded.
     */
    private final Map<UUID, BookmarkEntry> entries = new LinkedHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the instance lock, together with entries.
     */
    private boolean loaded;

    /** A store kept in the given file; null means the default file in the roaming directory. */
    public FolderRegistry(Path file) {
        this.file = file;
    }

    // ---------------------------------------------------------------- static API

    public static UUID getRootId() {
        return LOCAL_ROOT_ID;
    }

    public static UUID getDefaultRootId() {
        return LOCAL_ROOT_ID;
    }

    /** The local root folder. */
    public static Location getDefaultFolder() {
        return getLocal();
    }

    /** The local root folder. */
    public static Location getLocal() {
        return new Location(LOCAL_ROOT_ID, "Local resources", null);
    }

    /** The root of a shared folder. */
    public static Location forFolder(SharedEntity folder) {
        // The shared folder's id is turned into a hex string, or null when it has none.
        return new Location(folder.getUuid(), folder.getName(), folder.getId() == null ? null : folder.getId().toHexString());
    }

    /** The folder with this id (the local root for null). */
    public static Location resolve(UUID folderId) {
        // An unknown id still gives a Location, named after the id's text, so callers never get
        // null.
        if (folderId == null || LOCAL_ROOT_ID.equals(folderId)) {
            return getLocal();
        }
        BookmarkEntry entry = INSTANCE.findById(folderId);
        return new Location(folderId, entry == null ? String.valueOf(folderId) : entry.getName(), null);
    }

    /** The root of the shared collection (shared folder) with this id. */
    public static Location forCollection(UUID collectionId) {
        return resolve(collectionId);
    }

    public static List<ResourceId> toResourceIds(Collection<? extends BookmarkEntry> items) {
        List<ResourceId> ids = new ArrayList<>();
        for (BookmarkEntry entry : items) {
            if (entry != null) {
                // Each resource id pairs the entry's id with the id of its QueryResource; null
                // items are skipped.
                ids.add(new ResourceId(entry.getId(), QueryResource.of(entry).getId()));
            }
        }
        return ids;
    }

    public static boolean save(BookmarkEntry entry, boolean overwrite) {
        return INSTANCE.store(entry, overwrite);
    }

    /** Deletes the entries behind the resources (folders with everything in them). */
    public static boolean deleteAll(List<QueryResource> resources) {
        // These three helpers all run the same delete, which also removes everything inside
        // folders.
        return INSTANCE.delete(resources);
    }

    public static boolean deleteResources(List<QueryResource> resources) {
        return INSTANCE.delete(resources);
    }

    /** Removes the resources so that others can take their names; true when all are gone. */
    public static boolean overwrite(List<QueryResource> resources) {
        return INSTANCE.delete(resources);
    }

    // ---------------------------------------------------------------- store

    private synchronized void ensureLoaded() {
        // The flag is set before the file is read, so a missing or unreadable file is not read
        // again and the store simply starts empty.
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = storeFile();
        Map<?, ?> root = path == null ? null : SettingsStore.getInstance().load(path);
        // No path, no file or no "ENTRIES" list all leave the store empty, with no error.
        if (root == null || !(root.get("ENTRIES") instanceof List<?> list)) {
            return;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> map) {
                try {
                    BookmarkEntry entry = fromMap(map);
                    entries.put(entry.getId(), entry);
                } catch (RuntimeException e) {
                    Logger.warn(e, "Skipping a saved query that could not be read");
                }
            }
        }
    }

    private Path storeFile() {
        return file != null ? file : AppDirectories.resolveRoamingFile(FILE_NAME);
    }

    /**
     * Writes every entry, not just the changed one; false means there was no path or the settings
     * store failed to save.
     */
    private synchronized boolean persist() {
        Path path = storeFile();
        if (path == null) {
            return false;
        }
        List<Map<String, String>> list = new ArrayList<>();
        entries.values().forEach(entry -> list.add(toMap(entry)));
        Map<String, Object> root = new HashMap<>();
        root.put("VERSION", FILE_VERSION);
        root.put("ENTRIES", list);
        return SettingsStore.getInstance().save(path, root);
    }

    private void fireChanged() {
        // Each listener is isolated, so one that throws is logged and the rest still run.
        listeners.forEach(listener -> {
            try {
                listener.run();
            } catch (RuntimeException e) {
                Logger.error(e, "Saved-query listener failed");
            }
        });
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Adds or replaces the entry. An entry without a folder goes into the local root. With
     * overwrite, an entry of the same type and name in the same folder is replaced.
     */
    public boolean store(BookmarkEntry entry, boolean overwrite) {
        // A null entry or a blank name is rejected before any loading or locking happens.
        if (entry == null || entry.getName() == null || entry.getName().isBlank()) {
            Logger.warn("A saved query or folder needs a name");
            return false;
        }
        boolean saved;
        synchronized (this) {
            ensureLoaded();
            // The passed entry is changed in place, so after this call the caller's object holds
            // the local root id.
            if (entry.getParentId() == null) {
                entry.setParentId(LOCAL_ROOT_ID);
            }
            if (overwrite) {
                // With overwrite, a query named "Orders" stored in folder F removes any other
                // entry in F with the same type whose name is "orders" in any case. The check on
                // the id keeps the entry itself from being removed.
                entries.values().removeIf(other -> !other.getId().equals(entry.getId())
                        && Objects.equals(other.getParentId(), entry.getParentId())
                        && Objects.equals(other.getType(), entry.getType())
                        && other.getName().equalsIgnoreCase(entry.getName()));
            }
            // A replaced id keeps its old position in the map, so a file rewrite does not reorder
            // it.
            entries.put(entry.getId(), entry);
            saved = persist();
        }
        // Listeners run after the lock is released and whether or not persist succeeded.
        fireChanged();
        return saved;
    }

    /**
     * Replaces a saved query by its edited version (same id). Returns whether it was saved and
     * changed; a read-only original is not touched.
     */
    public BookmarkSaveStatus update(BookmarkEntry original, BookmarkEntry updated) {
        // Checks run in a fixed order: no original, then deleted from the store, then read-only,
        // then a failed save.
        if (original == null) {
            return BookmarkSaveStatus.BOOKMARK_SELECTION_FAILURE;
        }
        BookmarkEntry stored = findById(original.getId());
        if (stored == null) {
            return BookmarkSaveStatus.BOOKMARK_DELETED;
        }
        if (stored.isReadOnly()) {
            return BookmarkSaveStatus.BOOKMARK_LOCKED;
        }
        // The edit takes the stored id, so store replaces the old entry instead of adding a new
        // one.
        updated.setId(stored.getId());
        // An edit without a folder stays in the stored entry's folder instead of falling to the
        // local root.
        if (updated.getParentId() == null) {
            updated.setParentId(stored.getParentId());
        }
        // Without overwrite, another entry with the same name is left alone and both are kept.
        if (!store(updated, false)) {
            return BookmarkSaveStatus.BOOKMARK_NOT_SAVED;
        }
        return BookmarkSaveStatus.isEdited(stored, updated);
    }

    private boolean delete(List<QueryResource> resources) {
        // A null or empty list counts as success and neither writes the file nor tells listeners.
        if (resources == null || resources.isEmpty()) {
            return true;
        }
        boolean saved;
        synchronized (this) {
            ensureLoaded();
            for (QueryResource resource : resources) {
                removeTree(resource.getUuid());
            }
            saved = persist();
        }
        fireChanged();
        return saved;
    }

    private void removeTree(UUID id) {
        // An id that is not in the map stops the walk; otherwise the entry goes first, and then
        // its direct children are removed in turn.
        if (id == null || entries.remove(id) == null) {
            return;
        }
        // The children are collected into a list before the recursion, because removing map
        // entries while streaming over the map would fail.
        List<UUID> children = entries.values().stream()
                .filter(entry -> id.equals(entry.getParentId()))
                .map(BookmarkEntry::getId)
                .toList();
        children.forEach(this::removeTree);
    }

    /** Deletes one entry (and, for a folder, everything in it). */
    public boolean remove(UUID id) {
        BookmarkEntry entry = findById(id);
        // An id that is not stored counts as already removed and returns true.
        return entry == null || delete(List.of(QueryResource.of(entry)));
    }

    public synchronized boolean contains(UUID id) {
        ensureLoaded();
        return id != null && entries.containsKey(id);
    }

    public synchronized BookmarkEntry findById(UUID id) {
        ensureLoaded();
        return id == null ? null : entries.get(id);
    }

    /** The folders and queries directly in the folder, folders first, each group by name. */
    public synchronized List<BookmarkEntry> getChildren(UUID folderId) {
        ensureLoaded();
        // A null folder means the local root.
        UUID parent = folderId == null ? LOCAL_ROOT_ID : folderId;
        List<BookmarkEntry> children = new ArrayList<>(entries.values().stream()
                .filter(entry -> parent.equals(entry.getParentId()))
                .toList());
        // Folders sort before queries, then by name ignoring case; for example B-folder, a-folder,
        // Query z and query A give a-folder, B-folder, query A, Query z.
        children.sort((a, b) -> a.isFolder() != b.isFolder() ? (a.isFolder() ? -1 : 1)
                : String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
        return children;
    }

    /** The folders directly in the folder. */
    public List<Folder> listChildren(UUID parentId) {
        // Keeps only the children that are Folder instances, the class fromMap creates for stored
        // folders.
        return getChildren(parentId).stream()
                .filter(Folder.class::isInstance)
                .map(Folder.class::cast)
                .toList();
    }

    /** Every folder, the local root first, each followed by its sub-folders, as locations. */
    public List<QueryResource> getAllFolders() {
        // Depth-first order, for example: local root, A, A/x, B, where every folder comes right
        // after its parent.
        List<QueryResource> folders = new ArrayList<>();
        folders.add(getLocal().getResource());
        addFolders(LOCAL_ROOT_ID, folders);
        return folders;
    }

    private void addFolders(UUID parent, List<QueryResource> folders) {
        for (BookmarkEntry child : getChildren(parent)) {
            if (child.isFolder()) {
                folders.add(QueryResource.of(child));
                addFolders(child.getId(), folders);
            }
        }
    }

    /** The folder with this id as a resource (the local root for null or the root id). */
    public QueryResource getFolderResource(UUID folderId) {
        if (folderId == null || LOCAL_ROOT_ID.equals(folderId)) {
            return getLocal().getResource();
        }
        BookmarkEntry entry = findById(folderId);
        // An id with no stored entry still gives a location resource, named after the id's text.
        return entry == null ? QueryResource.newLocation(folderId, String.valueOf(folderId)) : QueryResource.of(entry);
    }

    /** The entry of this type and name (case-insensitive) in the folder; folders match by name. */
    public QueryResource findChild(UUID folderId, String name, String typeId) {
        for (BookmarkEntry child : getChildren(folderId)) {
            // A folder matches when the type id is the folder id or null; a query matches only on
            // an equal type id. Folders sort first, so with a null type a folder of that name is
            // found before a query.
            boolean sameType = child.isFolder() ? FolderType.typeId().equals(typeId) || typeId == null
                    : Objects.equals(child.getType(), typeId);
            if (sameType && child.getName() != null && child.getName().equalsIgnoreCase(name)) {
                return QueryResource.of(child);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- file format

    private static Map<String, String> toMap(BookmarkEntry entry) {
        // Values that are null are left out of the map, and fromMap reads them back as null.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id", entry.getId().toString());
        put(map, "parent", entry.getParentId());
        map.put("folder", String.valueOf(entry.isFolder()));
        put(map, "name", entry.getName());
        put(map, "type", entry.getType());
        put(map, "text", entry.getQueryText());
        put(map, "created", entry.getCreated());
        put(map, "modified", entry.getModified());
        put(map, "modifiedBy", entry.getModifiedBy());
        map.put("readOnly", String.valueOf(entry.isReadOnly()));
        // A target is written as three keys, without a nested map.
        QueryTarget target = entry.getTarget();
        if (target != null) {
            put(map, "connection", target.getConnectionId());
            put(map, "database", target.getDatabaseName());
            put(map, "collection", target.getCollectionName());
        }
        return map;
    }

    private static void put(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    /**
     * A missing or malformed id, parent id or date throws here, and ensureLoaded then skips that
     * entry.
     */
    private static BookmarkEntry fromMap(Map<?, ?> map) {
        Instant created = instant(map.get("created"));
        String name = string(map.get("name"));
        BookmarkEntry entry;
        // The "folder" flag decides the class: folders become Folder, and anything else is built
        // from its type id by newQuery.
        if (Boolean.parseBoolean(string(map.get("folder")))) {
            entry = new Folder(name, created);
        } else {
            entry = newQuery(string(map.get("text")), string(map.get("type")), created);
            entry.setName(name);
        }
        entry.setId(UUID.fromString(string(map.get("id"))));
        entry.setParentId(uuid(map.get("parent")));
        entry.setModified(instant(map.get("modified")));
        entry.setModifiedBy(string(map.get("modifiedBy")));
        entry.setReadOnly(Boolean.parseBoolean(string(map.get("readOnly"))));
        UUID connection = uuid(map.get("connection"));
        // The target is restored only when a connection id was saved; the database and collection
        // may still be null.
        if (connection != null) {
            entry.setTarget(new QueryTarget(connection, string(map.get("database")), string(map.get("collection"))));
        }
        return entry;
    }

    /** A saved query of the kind the type id names. */
    public static SavedQuery newQuery(String text, String typeId, Instant created) {
        // An unknown, null or folder type id falls back to a collection query.
        SourceKind kind = SourceKind.fromTypeId(typeId);
        if (kind == null || kind == SourceKind.FOLDER) {
            kind = SourceKind.COLLECTION;
        }
        return switch (kind) {
            case COLLECTION -> new utils.collectionview.CollectionTypeId(text, created);
            case SQL -> new t3.eldanex.gui.sqltab.SqlQuery(text, created);
            case AGGREGATION -> new t3.eldanex.gui.aggregation.query.AggregationQuery(text, created);
            case SCRIPT -> new t3.eldanex.gui.intellishell.ScriptType(text, created);
            default -> new SavedQuery(text, kind, created);
        };
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static UUID uuid(Object value) {
        return value == null ? null : UUID.fromString(value.toString());
    }

    private static Instant instant(Object value) {
        return value == null ? null : Instant.parse(value.toString());
    }

    /**
     * A folder of the store (the local root, a folder or the root of a shared folder) where
     * queries are created.
     */
    public static final class Location {

        /**
         * The folder id where new queries go; for a shared folder this is the shared entity's
         * UUID.
         */
        private final UUID rootId;
        private final String name;
        private final String sharedFolderId;

        Location(UUID rootId, String name, String sharedFolderId) {
            this.rootId = rootId;
            this.name = name;
            this.sharedFolderId = sharedFolderId;
        }

        public UUID getRootId() {
            return rootId;
        }

        /** The folder as a resource. */
        public QueryResource getResource() {
            // A stored folder answers with its own resource; the local root, or an id with no
            // stored entry, gets a new location carrying this Location's name.
            if (!LOCAL_ROOT_ID.equals(rootId)) {
                BookmarkEntry entry = INSTANCE.findById(rootId);
                if (entry != null) {
                    return QueryResource.of(entry);
                }
            }
            return QueryResource.newLocation(rootId, name);
        }

        /** The resource of a new, not yet saved query in this folder. */
        public QueryResource createQueryResource() {
            // The new query has empty text, the collection kind and this folder as its parent; it
            // is only attached to the resource and is not stored until saved.
            SavedQuery query = new SavedQuery("", SourceKind.COLLECTION, Instant.now());
            query.setParentId(rootId);
            QueryResource resource = QueryResource.of(query);
            resource.setContent(query);
            return resource;
        }

        public String getSharedFolderId() {
            return sharedFolderId;
        }
    }
}
