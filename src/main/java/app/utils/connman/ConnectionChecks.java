/*
 * Static helpers that decide whether a connection may be used for an import or copy, and show the
 * matching warnings to the user.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Checks whether a connection may be used as the source or target of an import or copy.
 */
public final class ConnectionChecks {

    private ConnectionChecks() {
    }

    /**
     * True when the access manager has disabled the connection for this user, so its data may not
     * be read.
     */
    public static boolean isRestricted(ConnectionConfig config) {
        // A null config counts as not restricted.
        return config != null && !config.isManagedEnabled();
    }

    public static void showRestriction(Shell shell) {
        MessageDialogs.showWarning(shell, "Connection restricted",
                "This connection has been disabled by your administrator and can't be used as a source.");
    }

    public static void showReadOnlyWarning(Shell shell, String feature) {
        // Passes the call to ConnectionWarnings, so callers of these checks need only this class.
        ConnectionWarnings.showReadOnlyWarning(shell, feature);
    }
}
