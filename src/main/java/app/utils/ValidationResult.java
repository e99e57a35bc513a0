/*
 * Enumerates the outcomes of checking a field name. Each constant carries the message that
 * getMessage returns, and IS_VALID carries an empty one.
 */
package app.utils;

/**
 * The verdict on a document field name, with the message shown when the name is refused.
 */
public enum ValidationResult {
    /**
     * The empty message means there is nothing to show for a valid name.
     */
    IS_VALID(""),
    EMPTY("A field name cannot be empty."),
    STARTS_WITH_DOLLAR("A field name cannot start with '$'."),
    CONTAINS_DOT("The field name contains a dot: it will be read as a path of embedded fields."),
    CONTAINS_NULL("A field name cannot contain the null character.");

    /**
     * Set once per constant and returned unchanged.
     */
    private final String message;

    ValidationResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
