/*
 * Checked exception that Connection.open and connectTo throw; ConnectionManager passes its message
 * to listeners and error dialogs, so it should read well for users.
 */
package app.utils.connman;

/**
 * A connection to a MongoDB server could not be opened or was lost; the message is meant for the
 * user.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
