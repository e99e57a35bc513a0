/*
 * Describes one entry in the saved-query store, a query or a folder, by adding a parent folder id,
 * a read-only flag and a last editor to HistoryEntry. FolderRegistry reads and writes these fields
 * when it saves, loads and moves entries. Details packs the id, the parent, the type and the
 * display name into a value object that is built again on every call. getFolderId and getParentId
 * are two names for the same field.
 */
package t3.eldanex.gui.store;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import t3.eldanex.gui.history.HistoryEntry;

/**
 * An entry kept in the saved-query store: a saved query or a folder, placed in a parent folder.
 * A read-only entry cannot be changed until the lock is removed.
 */
public class BookmarkEntry extends HistoryEntry {

    /**
     * The single field behind both the folder-id and parent-id accessors; FolderRegistry sets it
     * to the local root when an entry is stored without one.
     */
    private UUID parentId;
    /**
     * FolderRegistry.update refuses to replace an entry whose stored copy has this flag set.
     */
    private boolean readOnly;
    private String modifiedBy;

    public BookmarkEntry(String text, Instant created) {
        super(text, created);
    }

    public BookmarkEntry(String text, String typeId, Instant created) {
        super(text, typeId, created);
    }

    /** The store holding the entry. */
    public FolderRegistry getStore() {
        // Every entry answers with the one shared INSTANCE, whatever store it was actually loaded
        // from.
        return FolderRegistry.INSTANCE;
    }

    /** The id of the folder holding the entry. */
    public UUID getFolderId() {
        return parentId;
    }

    public void setFolderId(UUID folderId) {
        this.parentId = folderId;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    /**
     * False here; BookmarkFolder overrides it, and FolderRegistry uses it to sort folders first
     * and to write the "folder" flag.
     */
    public boolean isFolder() {
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /** The name shown in lists and dialogs. */
    public String getDisplayName() {
        return getName();
    }

    /** The entry's type and ownership details. */
    public Details getDetails() {
        // A new Details is built on each call, so it reflects the entry's values at that moment
        // and does not follow later changes.
        return new Details(getId(), parentId, getType(), getDisplayName());
    }

    @Override
    public boolean equals(Object o) {
        // Two entries are equal only when the inherited comparison holds and the read-only flag
        // and the parent folder also match.
        if (!super.equals(o)) {
            return false;
        }
        BookmarkEntry that = (BookmarkEntry) o;
        return readOnly == that.readOnly && Objects.equals(parentId, that.parentId);
    }

    @Override
    public int hashCode() {
        // The inherited hash stays consistent, because entries equal here are also equal by
        // super.equals.
        return super.hashCode();
    }

    /**
     * Type and ownership details of a stored entry or resource: its id, the id of the folder
     * holding it, its type id (which is also the key of the tab kind it belongs to) and its title.
     */
    public static final class Details {

        /**
         * The type id is stored once and returned by four getters (type, kind, key, tab id), so
         * all of them always agree.
         */
        private final UUID id;
        /**
         * The id of the folder holding the entry, copied from its parent id.
         */
        private final UUID ownerKey;
        private final String type;
        private final String displayTitle;

        public Details(UUID id, UUID ownerKey, String type, String displayTitle) {
            this.id = id;
            this.ownerKey = ownerKey;
            this.type = type;
            this.displayTitle = displayTitle;
        }

        public UUID getId() {
            return id;
        }

        /** The id of the folder holding the entry. */
        public UUID getOwnerKey() {
            return ownerKey;
        }

        /** The type id. */
        public String getType() {
            return type;
        }

        /** The type id, as the kind of the entry. */
        public String getKind() {
            return type;
        }

        /** The type id, as the key of the tab kind the entry belongs to. */
        public String getKey() {
            return type;
        }

        /** The type id, as the id of the tab kind the entry belongs to. */
        public String getTabId() {
            return type;
        }

        public String getDisplayTitle() {
            return displayTitle;
        }
    }
}
