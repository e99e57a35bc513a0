/*
 * Each notice kind carries an SWT system icon id, which Messages looks up on the display.
 */
package t3.utils.gui.dialogs.notifications;

import org.eclipse.swt.SWT;

/**
 * Kinds of short notices shown by {@link Messages}, each with the system icon it shows.
 */
public enum MessageType {
    INFO(SWT.ICON_INFORMATION),
    /**
     * Success has no icon of its own and uses SWT.ICON_WORKING.
     */
    SUCCESS(SWT.ICON_WORKING),
    WARNING(SWT.ICON_WARNING),
    ERROR(SWT.ICON_ERROR);

    private final int systemIcon;

    MessageType(int systemIcon) {
        this.systemIcon = systemIcon;
    }

    /** The SWT system image id, e.g. {@link SWT#ICON_INFORMATION}. */
    public int getSystemIcon() {
        return systemIcon;
    }
}
