/*
 * A subclass of ExportConversionException, carrying only a message. A caller catching the base
 * type catches it too.
 */
package t3.utils.export.conversion;

/**
 * A row gave a document without fields.
 */
public class EmptyDocumentException extends ExportConversionException {

    private static final long serialVersionUID = 1L;

    public EmptyDocumentException(String message) {
        super(message);
    }
}
