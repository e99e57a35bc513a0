/*
 * Describes a folder or a resource offered for copying, built only through the folder and resource
 * factories. Id, kind, type and content are fixed, while parent and name stay mutable so callers
 * can re-root and rename entries. Folders carry no type or content. getContent hands out a deep
 * copy, so callers can't change the stored JSON. matches decides which folders from different
 * sources are treated as the same folder.
 */
package t3.sharing;

import java.util.Objects;
import java.util.UUID;

import com.google.gson.JsonObject;

/**
 * A local resource (or folder of resources) offered for copying into a shared folder: its id, its
 * parent folder, its name, the kind of resource it is (the collection it is listed in) and, for a
 * resource, its type and content as the sharing service stores them.
 */
public class ResourceEntry {

    private final UUID id;
    private UUID parentId;
    private String name;
    private final String collectionInfo;
    private final boolean folder;
    private final String typeId;
    private final JsonObject content;

    private ResourceEntry(UUID id, UUID parentId, String name, String collectionInfo, boolean folder, String typeId,
            JsonObject content) {
        this.id = id;
        this.parentId = parentId;
        // A null name is stored as empty, so matches can call equalsIgnoreCase on it after
        // construction.
        this.name = name == null ? "" : name;
        this.collectionInfo = collectionInfo;
        this.folder = folder;
        this.typeId = typeId;
        this.content = content;
    }

    /** A folder of the given kind of resources. */
    public static ResourceEntry folder(UUID id, UUID parentId, String name, String collectionInfo) {
        // Folders always get a null type id and null content.
        return new ResourceEntry(id, parentId, name, collectionInfo, true, null, null);
    }

    /** A resource with its type and content. */
    public static ResourceEntry resource(UUID id, UUID parentId, String name, String collectionInfo, String typeId,
            JsonObject content) {
        return new ResourceEntry(id, parentId, name, collectionInfo, false, typeId, content);
    }

    public UUID getId() {
        return id;
    }

    /** Null for a top-level entry. */
    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The kind of resources the entry is listed with. */
    public String getCollectionInfo() {
        return collectionInfo;
    }

    public boolean isFolder() {
        return folder;
    }

    public String getTypeId() {
        return typeId;
    }

    public JsonObject getContent() {
        // Missing content yields a new empty object; otherwise the caller receives a deep copy, so
        // edits never reach this entry.
        return content == null ? new JsonObject() : content.deepCopy();
    }

    /** Folders can be merged with a folder of the same name (two stores holding the same folder). */
    public boolean isMergeable() {
        // The same as isFolder: only folders are ever mergeable.
        return folder;
    }

    /** True when the other entry is a folder of the same kind, parent and name (ignoring case). */
    public boolean matches(ResourceEntry other) {
        // Both entries must be folders. Kind and parent are compared with Objects.equals, so two
        // top-level folders of the same kind with null parents, named "Reports" and "reports",
        // match.
        return other != null && other.folder && folder && Objects.equals(collectionInfo, other.collectionInfo)
                && Objects.equals(parentId, other.parentId) && name.equalsIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        // JFace's LabelProvider shows entries in the tree by this name, since it uses toString.
        return name;
    }
}
