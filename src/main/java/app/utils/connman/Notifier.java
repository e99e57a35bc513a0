package app.utils.connman;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Messages about a connection that cannot be used for a job.
 */
public final class Notifier {

    private Notifier() {
    }

    /** Tells the user that a read-only connection cannot be the target of the job (e.g. "SQL Import"). */
    public static void showReadOnlyWarning(Shell shell, String job) {
        MessageDialogs.showWarningMessage(shell, "Read-only connection",
                "The selected connection is read-only, so it cannot be used as the target of " + job
                        + ".\n\nChoose another connection, or clear the read-only flag in the Connection Manager.");
    }
}
