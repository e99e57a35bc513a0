/*
 * Holds an error for an exception dialog.
 */
package t3.utils.gui.dialogs;

/**
 * An error to show with {@link MessageDialogs#showExceptionDialog}: a brief, the full text, the
 * throwable (may be null) and the supplier of AI helper context.
 */
public record ExceptionInfo(String brief, String text, Throwable throwable, PayloadSupplier payloadSupplier) {

    /**
     * The short form builds the full text from the brief and the throwable with
     * ErrorMessages.format and leaves payloadSupplier null.
     */
    public ExceptionInfo(String brief, Throwable throwable) {
        this(brief, app.utils.ErrorMessages.format(brief, throwable), throwable, null);
    }
}
