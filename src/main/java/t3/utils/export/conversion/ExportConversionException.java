/*
 * Checked base of the conversion errors, so callers must handle or declare it. The cause
 * constructor keeps the underlying failure for its stack trace.
 */
package t3.utils.export.conversion;

/**
 * A row could not be converted to a document.
 */
public class ExportConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportConversionException(String message) {
        super(message);
    }

    public ExportConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
