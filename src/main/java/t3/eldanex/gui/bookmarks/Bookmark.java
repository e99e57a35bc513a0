/*
 * Holds a saved query's name, source file, type id and access as an immutable value; the four
 * fields are set once in the constructor and only read through getters.
 */
package t3.eldanex.gui.bookmarks;

/**
 * A saved query shown in a tab's breadcrumb: its name, the file it was loaded from (if any), the
 * resource type id (collection query, SQL, aggregation, script) and the access the user has to it.
 */
public class Bookmark {

    private final String name;
    private final String fileName;
    private final String typeId;
    /**
     * Typed as Object and passed through untouched, so its meaning rests with whoever built it.
     */
    private final Object access;

    /**
     * @param access the user's access to the saved query, as the query folders report it
     */
    public Bookmark(String name, String fileName, String typeId, Object access) {
        this.name = name;
        this.fileName = fileName;
        this.typeId = typeId;
        this.access = access;
    }

    public String getName() {
        return name;
    }

    /** The file the query came from, or null when it is stored in the query folders. */
    public String getFileName() {
        return fileName;
    }

    public String getTypeId() {
        return typeId;
    }

    public Object getAccess() {
        return access;
    }
}
