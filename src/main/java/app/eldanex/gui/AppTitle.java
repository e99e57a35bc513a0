/*
 * Builds the main window's title from AppRuntime's licence information, display name and manifest
 * version.
 */
package app.eldanex.gui;

import app.utils.AppRuntime;
import app.utils.Edition;
import t3.common.license.DisplayInfoProvider;

/**
 * The main window's title: product and edition, the version, and a trial marker.
 */
final class AppTitle {

    private AppTitle() {
    }

    /** For example the program's name, then "Pro 2024.1.0 (trial)". */
    static String getVersionInfo() {
        StringBuilder title = new StringBuilder();
        // The licence may be null; the title then falls back to the plain display name and never
        // gets a trial marker.
        DisplayInfoProvider licence = AppRuntime.getLicenseInfo();
        Edition edition = licence == null ? null : licence.getEdition();
        // A FREE edition shows the plain display name, while any other edition uses that edition's
        // full display string.
        title.append(edition == null || edition == Edition.FREE ? AppRuntime.getDisplayName() : edition.getFullAppDisplayString());
        String version = AppRuntime.getAppManifest().getVersion();
        // A build run from class files has the placeholder version, which is not worth showing.
        if (version != null && !AppRuntime.isDefaultVersion()) {
            // For example, a licensed trial whose version is known gives the edition string, a
            // space, the version, and then " (trial)".
            title.append(' ').append(version);
        }
        if (licence != null && licence.isTrial()) {
            title.append(" (trial)");
        }
        return title.toString();
    }
}
