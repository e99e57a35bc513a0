/*
 * Builds a multi-line text from two sources: a fresh LicenseManager lookup of the licence found on
 * this machine, and AppRuntime's values for the product, build manifest, granted edition and
 * licence in force. The two licence lines can therefore differ.
 */
package t3.common.core;

import app.utils.AppRuntime;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.LicenseManager;

/**
 * A few lines about the build and the licences found on this machine, for the log (program
 * argument --log-licenses) and for support.
 */
public final class LicenseReport {

    private LicenseReport() {
    }

    public static String describe() {
        DisplayInfoProvider license = new LicenseManager().getLicenseInfo();
        StringBuilder report = new StringBuilder("License report\n");
        report.append("  Product: ").append(AppRuntime.getDisplayName()).append('\n');
        report.append("  Build: ").append(AppRuntime.getAppManifest()).append('\n');
        report.append("  License found: ").append(license.getDisplayInfoString()).append('\n');
        report.append("  Valid: ").append(license.isValid()).append(", trial: ").append(license.isTrial())
                .append(", edition granted: ").append(AppRuntime.getEdition().getProduct().displayString()).append('\n');
        // This last line has no trailing newline, so the report does not end with an empty line.
        report.append("  License in force: ").append(AppRuntime.getLicenseInfo().getDisplayInfoString());
        return report.toString();
    }
}
