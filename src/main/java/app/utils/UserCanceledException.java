/*
 * A checked exception that signals the user canceled; the no-argument form gives a default
 * message.
 */
package app.utils;

public class UserCanceledException extends Exception {
    public UserCanceledException(String msg) {
        super(msg);
    }

    public UserCanceledException() {
        super("Action is canceled by user");
    }
}
