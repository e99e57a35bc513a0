/*
 * Wraps NotificationCenter to post non-sticky notifications without an action. It takes either a
 * NotificationLevel or a MessageSeverity and uses the shell's text as the title.
 */
package t3.utils.gui.dialogs.notify;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.prefs.MessageSeverity;

/**
 * Short confirmations ("... has been successfully updated.") shown as a notification that closes
 * by itself, titled after the window they concern.
 */
public final class Notifications {

    public static final Notifications DEFAULT = new Notifications(NotificationCenter.INSTANCE);

    private final NotificationCenter center;

    private Notifications(NotificationCenter center) {
        this.center = center;
    }

    public void show(Shell shell, NotificationLevel level, String message) {
        center.show(new Notification(level.toType(), title(shell), message, null, null, false));
    }

    public void show(Shell shell, MessageSeverity severity, String message) {
        // severity must not be null, since the switch dereferences it; INFO and any other constant
        // show as info.
        NotificationType type = switch (severity) {
            case WARNING -> NotificationType.WARNING;
            case ERROR -> NotificationType.ERROR;
            default -> NotificationType.INFO;
        };
        center.show(new Notification(type, title(shell), message, null, null, false));
    }

    private static String title(Shell shell) {
        // A null, disposed or untitled shell gives an empty title instead of failing.
        return shell == null || shell.isDisposed() || shell.getText() == null ? "" : shell.getText();
    }
}
