/*
 * Builds the per-user folder paths under the platform home directory and creates each folder on
 * request before returning it. The base folder name is chosen once, when the class loads, from
 * feature flags. Data, roaming and export-log folders hang off that base, and each getter logs and
 * returns null when creation fails. Every resolve method calls its getter first, so asking for a
 * file path also creates the file's parent folder. All folder creation runs under one shared lock.
 */
package app.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pmw.tinylog.Logger;

import app.platform.ServiceLocator;
import t3.utils.shell.ShellKind;

public class AppDirectories {

    /**
     * Fixed at class initialisation, so flag changes made later do not move the folder. The
     * access-manager flag wins over the robo flag when both are on.
     */
    public static final String appDirName = resolveAppDirName();
    /**
     * Shared by every getter below, so only one thread creates folders at a time.
     */
    private static final Object dirLock = new Object();

    private static String resolveAppDirName() {
        return FeatureFlag.ACCESS_MANAGER.isEnabled() ? ".3T_access_manager" :
                FeatureFlag.ROBO.isEnabled() ? ".3T_community" : ".3T";
    }

    public static Path getAppDataDir() {
        String appName = "studio-3t";

        if (appName == null) {
            Logger.error("No app directory configured.");
            return null;
        }

        // The data folder sits one level below the base folder: home/appDirName/appName.
        Path defaultDir = Paths.get(ServiceLocator.getPlatform().getHomeDir().getPath(), appDirName, appName);
        synchronized (dirLock) {
            try {
                // The path returned by the files service is handed back as is; an IOException is
                // logged and becomes null, so callers must check.
                return ServiceLocator.getFiles().createDirectories(defaultDir);
            } catch (IOException e) {
                Logger.error(e, "Unable to create app directory for ." );
                return null;
            }
        }
    }

    public static Path resolveAppDataFile(String name) {
        Path appDataDir = getAppDataDir();
        // The name is appended unchecked; the result is null when the data folder could not be
        // made.
        return appDataDir == null ? null : Paths.get(appDataDir.toString(), name);
    }

    public static Path resolveRoamingFile(String name) {
        Path appDataDir = getAppDataDir();
        if (appDataDir == null) return null;
        // This roaming folder lives under the data folder, while getRoamingDir sits directly under
        // the base folder, so the two methods give different locations.
        Path roamingDir = Paths.get(appDataDir.toString(), "roaming");

        synchronized (dirLock) {
            try {
                // The created path is not used; the path is rebuilt from roamingDir below.
                ServiceLocator.getFiles().createDirectories(roamingDir);
            } catch (IOException e) {
                Logger.error(e, "Failed to create a dir: {0}", roamingDir);
                return null;
            }
        }
        return Paths.get(roamingDir.toString(), name);
    }

    public static Path getHomeDir() {
        // Only the base folder, built from the absolute home path, with no app subfolder.
        Path homeDir = Paths.get(ServiceLocator.getPlatform().getHomeDir().getAbsolutePath(), appDirName);
        synchronized (dirLock) {
            try {
                return ServiceLocator.getFiles().createDirectories(homeDir);
            } catch (final IOException e) {
                Logger.error(e, "Failed to create a dir: {0}", homeDir);
                return null;
            }
        }
    }

    public static Path resolveHomeFile(String name) {
        Path homeDir = getHomeDir();
        return homeDir == null ? null : Paths.get(homeDir.toString(), name);
    }

    public static Path getRoamingDir() {
        // Directly under the base folder: home/appDirName/roaming.
        Path roamingDir = Paths.get(ServiceLocator.getPlatform().getHomeDir().getAbsolutePath(),
                appDirName,
                "roaming");
        synchronized (dirLock) {
            try {
                return ServiceLocator.getFiles().createDirectories(roamingDir);
            } catch (final IOException e) {
                Logger.error(e, "Failed to create a dir: {0}", roamingDir);
                return null;
            }
        }
    }

    public static Path resolveRoamingDirFile(final String name) {
        Path roamingDir = getRoamingDir();
        return roamingDir == null ? null : Paths.get(roamingDir.toString(), name);
    }

    public static Path getExportLogsDir() {
        Path appDataDir = getAppDataDir();
        if (appDataDir == null) return null;
        // The export_logs folder lives under the data folder, so a missing data folder yields null
        // here too.
        Path exportLogsDir = Paths.get(appDataDir.toString(), "export_logs");

        synchronized (dirLock) {
            try {
                return ServiceLocator.getFiles().createDirectories(exportLogsDir);
            } catch (final IOException e) {
                Logger.error(e, "Failed to create a dir: {0}", exportLogsDir);
                return null;
            }
        }
    }

    public static Path resolveExportLogFile(final String name) {
        Path exportLogs = getExportLogsDir();
        return exportLogs == null ? null : Paths.get(exportLogs.toString(), name);
    }

    public static Path getMongoshPath() {
        // The layout is base folder, third-party, installed version string, a fixed tool folder,
        // the default shell kind's user string, then the executable, with .exe on Windows. This
        // only builds the path and neither creates nor checks anything.
        return Paths.get(getHomeDir().toAbsolutePath().toString(), "third-party",
                AppRuntime.getInstallation().getVersionString(), "mongosh",
                ShellKind.DEFAULT.getUserString(), "mongosh"  + (Platform.isWindows() ? ".exe" : ""));
    }
}
