/*
 * Immutable value for one notification, read by NotificationCenter. The kind picks the icon, title
 * and message fill the labels, the label and action pair forms an optional link, and sticky
 * decides whether the auto-close timer starts.
 */
package t3.utils.gui.dialogs.notify;

/**
 * A message shown in the corner of the main window: kind, title, text, an optional action (label
 * and what it does), and whether it stays until closed.
 */
public class Notification {

    private final NotificationType type;
    private final String title;
    private final String message;
    /**
     * May be null; the link is shown only when both this and action are set.
     */
    private final String actionLabel;
    private final Runnable action;
    /**
     * False makes NotificationCenter close the popup by itself after its fixed delay.
     */
    private final boolean sticky;

    /**
     * @param sticky true to keep the notification until the user closes it; otherwise it goes
     *               after a few seconds
     */
    public Notification(NotificationType type, String title, String message, String actionLabel, Runnable action,
            boolean sticky) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.actionLabel = actionLabel;
        this.action = action;
        this.sticky = sticky;
    }

    public NotificationType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public Runnable getAction() {
        return action;
    }

    public boolean isSticky() {
        return sticky;
    }
}
