/*
 * Saves the name and e-mail address given with a licence key to the application settings, logs the
 * licence's display text, and then has the runtime re-read the licence state.
 */
package t3.common.licensing;

import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import t3.common.license.DisplayInfoProvider;
import t3.utils.settings.AppSettings;

/**
 * Finishes importing a licence key that was verified and stored: keeps the user's name and
 * e-mail address with the settings and makes the program read the licence in force again.
 */
public class LicenseImporter {

    public void importLicense(String firstName, String lastName, String email, DisplayInfoProvider license) {
        AppSettings settings = AppSettings.getInstance();
        settings.setFirstName(firstName);
        settings.setLastName(lastName);
        settings.setEmail(email);
        // save() runs before the log line and the refresh, so the contact details are already
        // written even when either of those later calls throws, for example on a null licence.
        settings.save();
        Logger.info("Imported license: {}", license.getDisplayInfoString());
        AppRuntime.refreshLicenseState();
    }
}
