/*
 * Holds the constant type id of query folders behind a static accessor; the private constructor
 * prevents instances.
 */
package t3.eldanex.gui.folder;

/**
 * The resource type of query folders, identified by its type id in the query store and shared
 * resources.
 */
public final class FolderType {

    private static final String TYPE_ID = "folder";

    private FolderType() {
    }

    public static String typeId() {
        return TYPE_ID;
    }
}
