/*
 * Three choices, each with the sentence shown to the user.
 */
package t3.utils.export.handling;

/**
 * What a SQL import does with a value that can't be converted to the field's type.
 */
public enum ErrorHandling {
    ABORT("Abort the import"),
    SKIP_DOCUMENT("Skip the row"),
    INSERT_NULL("Insert null value");

    /**
     * Fixed per constant and returned by getUserFriendlyDescription.
     */
    private final String description;

    ErrorHandling(String description) {
        this.description = description;
    }

    public String getUserFriendlyDescription() {
        return description;
    }
}
