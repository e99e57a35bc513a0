/*
 * Severity of posted messages, each mapped to the NotificationType whose icon it shows; there is
 * no level for SUCCESS.
 */
package t3.utils.gui.dialogs.notify;

/**
 * How important a posted notification message is; decides the notification's icon.
 */
public enum NotificationLevel {
    INFO(NotificationType.INFO),
    WARNING(NotificationType.WARNING),
    ERROR(NotificationType.ERROR);

    private final NotificationType type;

    NotificationLevel(NotificationType type) {
        this.type = type;
    }

    public NotificationType toType() {
        return type;
    }
}
