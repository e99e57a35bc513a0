/*
 * Logs the display name and installed version at INFO; main calls it right after configuring
 * logging.
 */
package t3.eldanex.mongodb.app;

import app.utils.AppRuntime;

class VersionLogger {
    static void logVersion() {
        org.pmw.tinylog.Logger.info(AppRuntime.getDisplayName() + " version " + AppRuntime.getInstallation().getVersion());
    }
}
