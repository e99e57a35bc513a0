/*
 * Gates a feature on the runtime's licence state. Callers go on only when checkLicense returns
 * true; otherwise the user has already been shown why in an information box.
 */
package t3.common.licensing.importdialog;

import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Checks that an active licence covers a feature before it is used, and tells the user when not.
 */
public final class LicenseGate {

    private LicenseGate() {
    }

    /**
     * True when an active licence is present. Otherwise a message titled with the title explains
     * that the feature needs one, and false is returned.
     *
     * @param featureLabel what the user tried to do ("Quick Share a connection")
     * @param action       the action in lower case, for the message ("quick share resource")
     */
    public static boolean checkLicense(Shell shell, String title, String featureLabel, String action) {
        if (AppRuntime.isLicenseActive()) {
            return true;
        }
        // Example: featureLabel "Quick Share a connection" and action "quick share resource" give
        // "Quick Share a connection needs an active license. Please activate a license to quick
        // share resource."
        MessageDialogs.showInfoMessage(shell, title,
                featureLabel + " needs an active license. Please activate a license to " + action + ".");
        return false;
    }
}
