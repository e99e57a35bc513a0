/*
 * A Notification that is always sticky and takes its kind from a NotificationLevel.
 */
package t3.utils.gui.dialogs.notify;

/**
 * A notification that asks the user to act (e.g. "Restart now"); it stays until the user closes
 * it or follows its action.
 */
public class NotificationMessage extends Notification {

    public NotificationMessage(NotificationLevel level, String title, String message, String actionLabel,
            Runnable action) {
        // level must not be null, as its type is read here.
        super(level.toType(), title, message, actionLabel, action, true);
    }
}
