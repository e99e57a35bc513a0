/*
 * Static entry points that open PreferencesDialog on a given page and return its return code.
 */
package t3.utils.gui.dialogs.license;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.preferences.PreferencesDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;

/**
 * Opens the preferences dialog ("My License" is its root page) on a chosen page.
 */
public final class LicenseDialog {
    private LicenseDialog() {
    }

    /**
     * Opens the dialog on the given page; null keeps the root "Profile and License" page.
     */
    public static int open(Shell shell, LicenseDialogFeature page) {
        return new PreferencesDialog(shell, page).open();
    }

    /**
     * Opens the dialog on the network (proxy) settings.
     */
    public static int open(Shell shell) {
        // Without a page, the dialog opens on LicenseDialogFeature.NETWORK.
        return open(shell, LicenseDialogFeature.NETWORK);
    }
}
