/*
 * Checked exception that a page's getValidationMessage may throw when the check itself cannot run;
 * it carries a message and optionally the cause.
 */
package t3.utils.gui.wizard;

/**
 * A wizard page's input can't be checked (e.g. a value it depends on can't be read).
 */
public class PageValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public PageValidationException(String message) {
        super(message);
    }

    public PageValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
