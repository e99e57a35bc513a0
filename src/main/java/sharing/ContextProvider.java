/*
 * Enumerates resource kinds, each with a fixed description returned by getDescription; BOOKMARK,
 * for example, reads "Saved queries".
 */
package sharing;

/**
 * The kinds of resources a resource tree or a shared folder holds.
 */
public enum ContextProvider {
    MONGODB_CONNECTION("MongoDB connections"),
    SQL_CONNECTION("SQL connections"),
    TASK("Tasks"),
    BOOKMARK("Saved queries");

    private final String description;

    ContextProvider(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
