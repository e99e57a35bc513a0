/*
 * Builds the start-up message dialog shown while no valid licence is in force, with text and icon
 * that depend on whether licence details are known.
 */
package t3.common.licensing.importdialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;

/**
 * Shown at start while no valid licence is in force: the user can open the licence dialog
 * (button 0) or quit (button 1). Closing the dialog gives -1, after which the caller asks again.
 */
public class LicenseStartupDialog extends MessageDialog {

    /**
     * @param hasLicenseDetails true when a licence is known but no longer valid (expired,
     *                          restricted...), false when there is none at all
     */
    public LicenseStartupDialog(Shell shell, boolean hasLicenseDetails) {
        // A known but invalid licence gets the warning icon and no licence at all gets the
        // information icon; default index 0 makes "Open License Dialog" the default button.
        super(shell, "License required", null, message(hasLicenseDetails),
                hasLicenseDetails ? MessageDialog.WARNING : MessageDialog.INFORMATION, 0,
                "Open License Dialog", "Quit");
    }

    /**
     * Called from the super(...) argument list, so it must be static and can't use instance state.
     */
    private static String message(boolean hasLicenseDetails) {
        String product = AppRuntime.getDisplayName();
        if (hasLicenseDetails) {
            return "Your license for " + product + " is no longer valid.\n\n"
                    + "Open the license dialog to renew or activate a license, or quit.";
        }
        return product + " needs a license to run.\n\n"
                + "Open the license dialog to sign in or activate a license, or quit.";
    }
}
