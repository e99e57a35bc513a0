/*
 * Interface giving read-only access to a folder's id, its name and the current user's permission,
 * all supplied by implementations.
 */
package t3.sharing;

import org.bson.types.ObjectId;

/**
 * A shared folder as the access pages see it: its id, name and the current user's permission.
 */
public interface SharedFolder {

    ObjectId getId();

    String getName();

    /** The current user's permission on the folder. */
    TreeSectionBuilder getPermission();
}
