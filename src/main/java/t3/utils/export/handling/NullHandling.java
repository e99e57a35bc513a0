/*
 * Lists the two choices for handling a SQL NULL during import, each paired with the text shown to
 * the user.
 */
package t3.utils.export.handling;

/**
 * What a SQL import does with a SQL NULL value.
 */
public enum NullHandling {
    INSERT_NULL("Insert null value"),
    SKIP_FIELD("Leave the field out");

    private final String description;

    NullHandling(String description) {
        this.description = description;
    }

    public String getUserFriendlyDescription() {
        return description;
    }
}
