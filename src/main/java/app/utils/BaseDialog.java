/*
 * Immutable holder of an error's message for the user and its technical details; both are stored
 * as given, null included.
 */
package app.utils;

/**
 * The text of an error dialog: the message shown to the user and the technical details behind it.
 */
public class BaseDialog {

    private final String message;
    private final String details;

    public BaseDialog(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
