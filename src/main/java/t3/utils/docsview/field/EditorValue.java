/*
 * Pairs a parsed value with an error message. A null message marks the value as valid, so callers
 * test getErrorMessage, because the value is also null when parsing failed.
 */
package t3.utils.docsview.field;

/**
 * The value read from an editor, or the reason the typed text is no valid value.
 */
public class EditorValue {

    private final Object value;
    private final String errorMessage;

    /**
     * @param value        the value, when the text was valid
     * @param errorMessage why the text is invalid, or null
     */
    public EditorValue(Object value, String errorMessage) {
        this.value = value;
        this.errorMessage = errorMessage;
    }

    public Object getValue() {
        return value;
    }

    /** Null when the value is valid. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
