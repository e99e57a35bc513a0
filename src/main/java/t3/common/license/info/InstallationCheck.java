/*
 * Compares the running installation's version with the one recorded in settings. AppSettings here
 * is t3.utils.settings.AppSettings, not the licence terms class of the same name.
 */
package t3.common.license.info;

import t3.utils.connman.version.PlainVersion;
import t3.utils.settings.AppSettings;

/**
 * Decides whether an upgrade needs its one-time handling: only when the installation that ran
 * last is older than the running one in its major or minor number (a patch release needs none).
 */
public final class InstallationCheck {

    private final PlainVersion installation;

    public InstallationCheck(PlainVersion installation) {
        this.installation = installation;
    }

    public boolean isRequired() {
        // With no running version, nothing is required. With no recorded previous version, as on a
        // first run, handling is always required. Otherwise isOlderThan decides.
        if (installation == null) {
            return false;
        }
        PlainVersion previous = AppSettings.getInstance().getInstalledVersion();
        if (previous == null) {
            return true;
        }
        return previous.isOlderThan(installation);
    }
}
