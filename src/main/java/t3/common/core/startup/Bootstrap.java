/*
 * Guarded by a synchronized once-only flag, so later calls return at once. The order matters:
 * applyExtraProperties runs before FeatureFlag.init so that flags set through those properties
 * take effect.
 */
package t3.common.core.startup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;

/**
 * Process set-up that follows the settings load: creates the app data folder, applies the
 * extra.properties files as system properties and reads the feature flags again so that flags
 * given there count.
 */
public final class Bootstrap {

    private static boolean initialized;

    private Bootstrap() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // The flag is set before any work, so if a step below throws, initialize is not retried on
        // the next call.
        initialized = true;
        Path appData = AppDirectories.getAppDataDir();
        if (appData != null) {
            try {
                Files.createDirectories(appData);
            } catch (Exception e) {
                // A failure to create the folder is only logged, and the remaining steps still
                // run.
                Logger.error(e, "Could not create the app data folder {}", appData);
            }
        }
        AppRuntime.applyExtraProperties();
        FeatureFlag.init();
    }
}
