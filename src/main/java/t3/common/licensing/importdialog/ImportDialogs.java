/*
 * Opens the licence import dialog at most once until reset is called. A single static flag, shared
 * by every caller, records whether it has been offered.
 */
package t3.common.licensing.importdialog;

import org.eclipse.swt.widgets.Shell;


/**
 * Opens the dialog that asks the user to verify the account's email address before using a
 * feature that needs it (team sharing). It is offered once until {@link #reset()}, e.g. once per
 * refresh of the My Resources pane.
 */
public final class ImportDialogs {

    /**
     * Volatile, so that a reset or an open on one thread is seen by the next check on another.
     */
    private static volatile boolean shown;

    private ImportDialogs() {
    }

    /** Allows the dialog to be offered again. */
    public static void reset() {
        shown = false;
    }

    /**
     * @param title  the dialog title
     * @param action what the user wants to do, e.g. "refresh My Resources pane"
     * @param source where the request comes from, for the links of the dialog
     */
    public static void openDialog(Shell shell, String title, String action, String source) {
        if (shown) {
            return;
        }
        // The flag is set before the dialog opens, so a call made while it is open, or after it
        // closes, returns at once until reset.
        shown = true;
        LicenseImportDialog.open(shell, title, action, source);
    }
}
