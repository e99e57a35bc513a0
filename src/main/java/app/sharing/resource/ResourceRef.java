/*
 * Identifies a resource by its id plus the hex id of its shared folder, which is null for a local
 * resource.
 */
package app.sharing.resource;

import org.bson.types.ObjectId;

/**
 * A reference to a resource that may lie in a shared folder: its id and the folder's id (null for a
 * local resource).
 */
public interface ResourceRef {

    ObjectId getId();

    /** The hex id of the shared folder, or null. */
    String getFolderId();
}
