/*
 * A subclass of ExportConversionException, so a catch of the base also catches deliberate skips.
 * Test for this type first to tell a skip from a failure.
 */
package t3.utils.export.conversion;

/**
 * A row is left out on purpose (its conversion policy says so).
 */
public class DocumentSkippedException extends ExportConversionException {

    private static final long serialVersionUID = 1L;

    public DocumentSkippedException(String message) {
        super(message);
    }
}
