/*
 * Immutable holder that pairs a resource's id with its folder's id; both strings are stored
 * exactly as given, nulls included.
 */
package sharing;

/**
 * The place of a resource in a shared folder: the resource's id and the folder's id (hex).
 */
public final class ResourceNode {

    private final String id;
    private final String folderId;

    public ResourceNode(String id, String folderId) {
        this.id = id;
        this.folderId = folderId;
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }
}
