/*
 * Lists the three choices, each with a description for display; SqlFormatter writes no DROP for
 * NO_DROP and a cascading one only for DROP_CASCADE.
 */
package t3.utils.sqlexport.mongomappings;

/**
 * What a migration does with a table of the same name that already exists in the target.
 */
public enum DropBehavior {
    NO_DROP("Keep existing table (fail if it exists)"),
    DROP("Drop existing table"),
    DROP_CASCADE("Drop existing table and what depends on it");

    private final String description;

    DropBehavior(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
