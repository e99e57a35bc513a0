/*
 * Opens PreferencesDialog on the LicenseDialogFeature constant named by a string, resolving the
 * name before the super call, since nothing may run ahead of it.
 */
package t3.utils.gui.settings;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.preferences.PreferencesDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;

/**
 * The preferences dialog opened on a page given by name (as the application manifest names the
 * page to show first); an unknown or missing name opens the root page.
 */
public class SettingsDialog extends PreferencesDialog {

    public SettingsDialog(Shell parentShell, String initialPage) {
        super(parentShell, pageNamed(initialPage));
    }

    private static LicenseDialogFeature pageNamed(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (LicenseDialogFeature page : LicenseDialogFeature.values()) {
            // Matching ignores case and surrounding blanks, and the first constant in declaration
            // order whose name matches wins.
            if (page.name().equalsIgnoreCase(name.trim())) {
                return page;
            }
        }
        return null;
    }
}
