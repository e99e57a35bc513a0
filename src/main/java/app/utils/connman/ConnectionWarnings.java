/*
 * Shows a warning dialog when a read-only connection is picked for a feature that writes. Nothing
 * is stored between calls.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Warnings shown when a connection can't be used for what the user chose it for.
 */
public final class ConnectionWarnings {

    /**
     * Not instantiable: the class only holds the static helper.
     */
    private ConnectionWarnings() {
    }

    /**
     * Tells the user that a read-only connection can't be the target of the feature (e.g.
     * "JSON Import").
     */
    public static void showReadOnlyWarning(Shell shell, String feature) {
        // The feature string is both the dialog title and part of the message text.
        MessageDialogs.showWarning(shell, feature,
                "The selected connection is read-only. " + feature + " needs a connection it can write to;"
                        + " turn off the read-only lock of the connection or choose another one.");
    }
}
