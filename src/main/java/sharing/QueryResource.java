/*
 * Represents one saved query, script, folder or connection as a resource for trees, sharing and
 * the query store. Identity works two ways: a shared resource starts from an ObjectId and derives
 * a name-based UUID from its bytes, while a local one starts from a UUID and derives an ObjectId
 * from its first 12 bytes. The public constructor builds shared resources; of, ofConnection and
 * newLocation build local ones through the private constructor, which never sets a folder id.
 * Several getters are aliases that return the same field for different interfaces.
 */
package sharing;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.UUID;

import org.bson.types.ObjectId;

import t3.eldanex.gui.folder.FolderType;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.explorer.tree.TreeResource;
import t3.model.resource.StoredResource;
import t3.nodes.IMongoConfig;
import t3.sharing.ShareableResource;
import t3.sharing.explorer.QueryItem;
import app.sharing.resource.ResourceRef;
import t3.n.c.PositionedItem;

/**
 * A saved query, script or query folder as a resource: either a local entry of the query store or
 * a resource of a shared folder (team sharing). A local resource has no shared folder id; its
 * object id is derived from the entry's UUID. The content, when known, is the stored entry.
 */
public class QueryResource extends StoredResource implements TreeResource, QueryItem, IMongoConfig, ShareableResource, ResourceRef, PositionedItem {

    /**
     * id and uuid are final, and in every constructor one of them is derived from the other.
     */
    private final ObjectId id;
    private final UUID uuid;
    private UUID parentUuid;
    private String folderId;
    private Object content;
    private Lock lock;
    private Creator creator;
    private Instant modifiedOn;
    private String modifiedBy;
    private String displayTitle;

    /** A resource of a shared folder, as the sharing service describes it. */
    public QueryResource(ObjectId id, String folderId, String name, String typeId, Instant createdOn) {
        super(name, typeId, createdOn);
        this.id = id;
        // nameUUIDFromBytes is deterministic, so the same ObjectId always gives the same UUID; a
        // null id leaves uuid null.
        this.uuid = id == null ? null : UUID.nameUUIDFromBytes(id.toByteArray());
        this.folderId = folderId;
        // The modification time starts equal to the creation time until setModified changes it.
        this.modifiedOn = createdOn;
    }

    private QueryResource(UUID uuid, String name, String typeId, Instant createdOn) {
        super(name, typeId, createdOn);
        this.uuid = uuid;
        // The two derivations are not inverse: this ObjectId keeps only 12 of the UUID's 16 bytes,
        // and hashing it back gives a different UUID.
        this.id = toObjectId(uuid);
        this.modifiedOn = createdOn;
    }

    /** The resource of a local entry (saved query or folder) of the query store. */
    public static QueryResource of(BookmarkEntry entry) {
        // Folders take the folder type id instead of the entry's own type.
        QueryResource resource = new QueryResource(entry.getId(), entry.getName(),
                entry.isFolder() ? FolderType.typeId() : entry.getType(), entry.getCreated());
        resource.parentUuid = entry.getParentId();
        // The content is the entry itself, so getContent returns the loaded BookmarkEntry.
        resource.content = entry;
        resource.modifiedOn = entry.getModified();
        resource.modifiedBy = entry.getModifiedBy();
        return resource;
    }

    /**
     * A saved connection as a resource: its title reads "[Connection] server @ name", so the
     * server is the part between "] " and " @ ".
     */
    public static QueryResource ofConnection(UUID id, String name, String server) {
        // The creation and modification times stay null for connections.
        QueryResource resource = new QueryResource(id, name, "connection", null);
        // getDetails shows this title instead of the name, so server "db1:27017" and name "Prod"
        // give "[Connection] db1:27017 @ Prod".
        resource.displayTitle = "[Connection] " + server + " @ " + name;
        return resource;
    }

    /** A local folder location that holds no entry yet (a new query is created in it). */
    public static QueryResource newLocation(UUID folderUuid, String name) {
        // Has no parent, content or modifier; only the creation time is set, to now.
        return new QueryResource(folderUuid, name, FolderType.typeId(), Instant.now());
    }

    private static ObjectId toObjectId(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // The bytes are written big-endian, most significant half first; keeping bytes 0 to 11
        // drops the last four bytes of the least significant half.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        byte[] bytes = new byte[12];
        System.arraycopy(buffer.array(), 0, bytes, 0, 12);
        return new ObjectId(bytes);
    }

    @Override
    public ObjectId getId() {
        return id;
    }

    /** The UUID the query store and trees know the resource by. */
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public UUID getConfigId() {
        return uuid;
    }

    @Override
    public UUID getParentConfigId() {
        return parentUuid;
    }

    public void setParentUuid(UUID parentUuid) {
        this.parentUuid = parentUuid;
    }

    /** The hex id of the shared folder holding the resource, or null for a local resource. */
    public String getFolderId() {
        return folderId;
    }

    public String getSharedFolderId() {
        return folderId;
    }

    /** The shared folder the resource lies in (its hex id), or null when it is local. */
    public String getFolderRef() {
        return folderId;
    }

    public boolean isShared() {
        // Only resources built through the public constructor with a non-null folder id count as
        // shared.
        return folderId != null;
    }

    /** The resource's node in its shared folder; null for a local resource. */
    @Override
    public ResourceNode getSharedNode() {
        // The node is keyed by the ObjectId in hex and the folder id; it is null when either is
        // missing.
        return folderId == null || id == null ? null : new ResourceNode(id.toHexString(), folderId);
    }

    public boolean isFolder() {
        // A resource counts as a folder only when its type id equals the folder type id, which of
        // uses for folder entries.
        return FolderType.typeId().equals(getResourceType().getTypeId());
    }

    /** The stored entry (a saved query or folder), or null when not loaded. */
    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Lock getLock() {
        return lock;
    }

    public Lock getLockInfo() {
        return lock;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    public Creator getCreator() {
        return creator;
    }

    public void setCreator(Creator creator) {
        this.creator = creator;
    }

    public Instant getModifiedOn() {
        return modifiedOn;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModified(Instant modifiedOn, String modifiedBy) {
        this.modifiedOn = modifiedOn;
        this.modifiedBy = modifiedBy;
    }

    /** The type details of the resource. */
    public BookmarkEntry.Details getDetails() {
        // A new Details object is built on each call; its title prefers displayTitle over the
        // name.
        return new BookmarkEntry.Details(uuid, parentUuid, getResourceType().getTypeId(),
                displayTitle != null ? displayTitle : getName());
    }

    /** The type details of the saved query (its type id is the id of the tab kind it opens in). */
    public BookmarkEntry.Details getQuery() {
        return getDetails();
    }

    @Override
    public BookmarkEntry.Details getOwnerInfo() {
        return getDetails();
    }

    /**
     * The child of this folder with the given name and type id, or null. Folders match any
     * child folder of that name.
     */
    public QueryResource findChild(String name, String typeId) {
        // The lookup is handed to the FolderRegistry singleton and keyed by this resource's UUID.
        return FolderRegistry.INSTANCE.findChild(uuid, name, typeId);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The read-only lock of a shared resource: who set it.
     */
    public static final class Lock {

        private final String owner;

        public Lock(String owner) {
            this.owner = owner;
        }

        public String getOwner() {
            return owner;
        }
    }

    /**
     * The user who created a shared resource.
     */
    public static final class Creator {

        private final String displayName;
        private final String email;

        public Creator(String displayName, String email) {
            this.displayName = displayName;
            this.email = email;
        }

        public String getDisplayName() {
            // A null or blank display name falls back to the email, so a display name of "  "
            // returns the email.
            return displayName == null || displayName.isBlank() ? email : displayName;
        }

        public String getEmail() {
            return email;
        }
    }
}
