/*
 * Notification kinds, each carrying the SWT system icon id that NotificationCenter passes to
 * Display.getSystemImage.
 */
package t3.utils.gui.dialogs.notify;

import org.eclipse.swt.SWT;

/**
 * The kind of a notification, which picks its icon.
 */
public enum NotificationType {
    INFO(SWT.ICON_INFORMATION),
    /**
     * SUCCESS shows the SWT working icon.
     */
    SUCCESS(SWT.ICON_WORKING),
    WARNING(SWT.ICON_WARNING),
    ERROR(SWT.ICON_ERROR);

    private final int systemImage;

    NotificationType(int systemImage) {
        this.systemImage = systemImage;
    }

    /**
     * The SWT system image id (SWT.ICON_*).
     */
    public int getSystemImage() {
        return systemImage;
    }
}
