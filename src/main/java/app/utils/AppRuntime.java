/*
 * Holds process-wide program state in static fields: the build manifest read lazily from the
 * program's jar, the licence record in force with its change listeners, and a priority queue of
 * shutdown tasks. Licence queries read the cached record; refreshLicenseState, activateLicense and
 * deactivateLicense replace it with one from a fresh LicenseManager and notify the listeners.
 * Installation and reset markers persist through EditionStorage, and the installation markers are
 * keyed by version string. Many public methods only delegate to a neighbouring method, so their
 * results follow that method.
 */
package app.utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.core.ApplicationMarker;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.LicenseManager;
import t3.common.core.LicenseRecord;
import t3.common.core.jar.AppManifest;
import t3.common.core.jar.JarUtils;
import t3.common.core.storage.EditionStorage;
import t3.utils.connman.version.PlainVersion;
import t3.utils.settings.AppSettings;
import app.utils.gui.FeatureUnavailableDialog;

public class AppRuntime {

    /**
     * Stamped into the fallback manifest when no jar is found. isDefaultVersion compares the
     * manifest against it, so a real build must carry a different version.
     */
    public static final String APP_VERSION = "100.0.0";

    /**
     * Starts as NONE for both parts, so queries made before the first set or refresh read NONE.
     */
    private static LicenseRecord licenseState =
            new LicenseRecord(DisplayInfoProvider.NONE, DisplayInfoProvider.NONE);

    /**
     * Fired on every replacement of licenseState.
     */
    private static final ChangeListeners listeners = new ChangeListeners();

    private static AppManifest appManifest;

    /**
     * Ordered by ShutdownHook's natural order, using priority values made from a HookPriority base
     * plus the queue size at insertion; guarded by synchronizing on the queue itself.
     */
    private static final PriorityQueue<ShutdownHook> shutdownHooks = new PriorityQueue<>();

    /**
     * Set once a licence validation has run through; stays false after a failed one.
     */
    private static volatile boolean licenseValidated;

    /**
     * Joined to the installed version string, so each version gets its own handled marker.
     */
    private static final String INSTALLATION_HANDLED_KEY = "installation-handled-";
    private static final String PENDING_RESET_KEY = "pending-license-reset";


    public static AppManifest getAppManifest() {
        // Lazy: the first caller loads the manifest from the jar that holds ApplicationMarker, and
        // a later loadAppManifest call replaces the cached one.
        if(appManifest == null) {
            loadAppManifest(ApplicationMarker.class);
        }
        return appManifest;
    }

    /**
     * Reads the manifest from the jar that contains the given marker class.
     */
    public static void loadAppManifest(Class markerClass) {
        appManifest = readAppManifest(markerClass);
    }

    private static AppManifest readAppManifest(Class markerClass) {
        URL markerFile = null;
        try {
            // A malformed URL is only logged; markerFile stays null and the fallback branch below
            // runs.
            markerFile = JarUtils.getMarkerUrl(markerClass);
        } catch (MalformedURLException e) {
            Logger.error(e);
        }

        // The manifest is read only when JarUtils accepts the URL as a jar; running from class
        // folders takes the else branch.
        if(markerFile != null && JarUtils.isJar(markerFile)){
            try {
                AppManifest result = new AppManifest();
                try {
                    result.read(JarUtils.openJar(markerFile).getManifest().getMainAttributes());
                    return result;
                } catch (SecurityException | IOException e) {
                    // The outer catch turns any IOException, this wrapper included, into a
                    // SecurityException with a fixed message.
                    IOException wrapper = new IOException("Failed to read the metadata.");
                    wrapper.initCause(e);
                    throw wrapper;
                }
            } catch (IOException e) {
                throw new SecurityException("Could not access JAR.");
            }
        } else {
            Logger.warn("Skipped reading jar manifest.mf, generating debug values for testing only.");
            // The fallback gets the current instant as installation date and APP_VERSION as
            // version, so isDevelopmentMode reports true for it.
            AppManifest result = new AppManifest();
            result.setInstallationDate(Instant.now());
            result.setVersion(APP_VERSION);

            Logger.warn(result.toString());
            return result;
        }
    }

    /**
     * Reads the build facts (manifest) once at the start of the launcher and logs them.
     */
    public static void initialize() {
        // Calling getAppManifest here forces the lazy manifest load at startup.
        Logger.info("{} {}, development mode: {}", getDisplayName(), getAppManifest(), isDevelopmentMode());
    }

    /**
     * A build run from its class files (no jar manifest) or reporting the default version.
     */
    public static boolean isDevelopmentMode() {
        // True exactly when the manifest version equals APP_VERSION, which the fallback manifest
        // always has.
        return isDefaultVersion();
    }

    /**
     * The name the program shows to the desktop and in its texts.
     */
    public static String getAppName() {
        return getDisplayName();
    }

    /**
     * Build facts of the running program (version, installation date).
     */
    public static AppManifest getBuildInfo() {
        return getAppManifest();
    }

    /**
     * Runs the task at shutdown, after the tasks registered before it.
     */
    public static void addShutdownHook(Runnable task) {
        // The priority is the HIGH base value plus the number of hooks queued at that moment.
        addHighPriorityHook(task);
    }

    /**
     * Finds the licence in force again and marks the licence validated; a failure is logged and
     * leaves it not validated.
     */
    public static synchronized void validateLicense() {
        try {
            // If the refresh throws, the flag is set false instead of keeping an earlier success;
            // synchronized, so two validations cannot interleave their flag writes.
            refreshLicenseState();
            licenseValidated = true;
        } catch (RuntimeException e) {
            licenseValidated = false;
            Logger.error(e, "License validation failed.");
        }
    }

    public static boolean isLicenseValidated() {
        return licenseValidated;
    }

    /**
     * The licence in force (NONE when there is none).
     */
    public static DisplayInfoProvider getActiveLicense() {
        return getLicenseInfo();
    }

    /**
     * The kind of the licence in force: none, trial or commercial.
     */
    public static DisplayInfoProvider getLicenseType() {
        // Returns the same object as getActiveLicense.
        return getLicenseInfo();
    }

    /**
     * The edition in force, from the licence in force.
     */
    public static ActiveEdition getEdition() {
        return new ActiveEdition(getLicenseInfo());
    }

    /**
     * The version of the running installation.
     */
    public static PlainVersion getInstallationInfo() {
        return getInstallation();
    }

    /**
     * No earlier installation ran with this user's settings.
     */
    public static boolean isNewInstallation() {
        return !AppSettings.getInstance().hasInstallationInfo();
    }

    /**
     * The installation that ran last is older (major.minor) than the running one.
     */
    public static boolean isUpgradeInstallation() {
        // With no stored installation info this is false, so a new installation never counts as an
        // upgrade.
        return AppSettings.getInstance().hasInstallationInfo()
                && AppSettings.getInstance().getInstalledVersion().isOlderThan(getInstallation());
    }

    /**
     * The one-time handling of this installation (new or upgrade) already ran.
     */
    public static boolean isInstallationHandled() {
        // A missing or unreadable value reaches Boolean.parseBoolean as null and gives false, so a
        // storage failure makes the handling run again.
        return Boolean.parseBoolean(readEditionValue(INSTALLATION_HANDLED_KEY + getInstallation().getVersionString()));
    }

    /**
     * First start of a new installation: records the installed version.
     */
    public static void handleNewInstallation() {
        Logger.info("New installation {}", getInstallation());
        finishInstallationHandling();
    }

    /**
     * First start after an upgrade: records the installed version and shows what is new.
     */
    public static void handleUpgradeInstallation() {
        Logger.info("Upgrade from {} to {}", AppSettings.getInstance().getInstalledVersion(), getInstallation());
        // The what's-new flag is persisted by the save inside finishInstallationHandling, which
        // runs after it.
        AppSettings.getInstance().setWhatsNewPending(true);
        finishInstallationHandling();
    }

    private static void finishInstallationHandling() {
        // Settings are saved first and the handled marker written last; a failed marker write is
        // only logged, so isInstallationHandled stays false.
        AppSettings.getInstance().setInstallationInfo(getInstallation());
        AppSettings.getInstance().save();
        writeEditionValue(INSTALLATION_HANDLED_KEY + getInstallation().getVersionString(), "true");
    }

    /**
     * A licence reset was requested and waits for the next validation.
     */
    public static boolean hasPendingReset() {
        // Follows the same rule as the handled marker: a null or unreadable value counts as false.
        return Boolean.parseBoolean(readEditionValue(PENDING_RESET_KEY));
    }

    public static void setPendingReset(boolean pending) {
        writeEditionValue(PENDING_RESET_KEY, Boolean.toString(pending));
    }

    private static String readEditionValue(String key) {
        try {
            // Always reads the ENTERPRISE edition's storage, whatever licence is in force;
            // writeEditionValue uses the same.
            return new EditionStorage(Edition.ENTERPRISE).read(key);
        } catch (IOException e) {
            Logger.error(e, "Could not read {}", key);
            return null;
        }
    }

    private static void writeEditionValue(String key, String value) {
        try {
            new EditionStorage(Edition.ENTERPRISE).write(key, value);
        } catch (IOException e) {
            // Write failures are only logged, so callers get no signal.
            Logger.error(e, "Could not store {}", key);
        }
    }

    /**
     * The product's name, e.g. for messages.
     */
    public static String getProductName() {
        return getName();
    }

    /**
     * Whether the licence in force grants the feature.
     */
    public static boolean isAvailable(Feature feature) {
        return hasFeature(feature);
    }

    /**
     * Whether the feature may be used; offers the licence options when it may not.
     */
    public static boolean checkAvailable(Shell shell, Feature feature) {
        return checkFeature(shell, feature);
    }

    public static String getName() {
        return "Studio 3T";
    }

    public static String getDisplayName(){
        return FeatureFlag.ROBO.isEnabled() ? "Studio 3T Community Edition" : "Studio 3T";
    }

    /**
     * Reads two files in order, first from the base folder and then from the data folder. A key
     * found in both ends with the second file's value, because each setProperty overwrites the
     * last. Missing files are skipped, and an unreadable file is logged before the loop continues.
     */
    public static void applyExtraProperties() {
        File homeProperties = new File(AppDirectories.getHomeDir().toFile(), "extra.properties");
        File appDataProperties = new File(AppDirectories.getAppDataDir().toFile(), "extra.properties");
        File[] files = {homeProperties, appDataProperties};

        for (File propertyFile : files) {
            if (propertyFile.exists()) {
                try {
                    Properties props = new Properties();
                    try (InputStream in = new FileInputStream(propertyFile)) {
                        props.load(in);
                    }
                    props.forEach((propertyKey, propertyValue) -> {
                        // The casts hold because Properties.load only stores String keys and
                        // values.
                        System.setProperty((String) propertyKey, (String) propertyValue);
                        Logger.info("Applying extra property '" + propertyKey +
                                "' from file '" + propertyFile + "' with value '"
                                + propertyValue + "'.");
                    });
                } catch (IOException ex) {
                    Logger.error(ex, "Unable to read extra properties from '" + propertyFile + "'.");
                }
            }
        }
    }

    public static void runShutdownHooks() {
        PriorityQueue<ShutdownHook> hooksToRun;
        synchronized (shutdownHooks) {
            // The queue is copied and cleared under the lock and run outside it, so a hook may
            // register another hook; that new hook waits for a later run, not this one.
            hooksToRun = new PriorityQueue<>(shutdownHooks);
            shutdownHooks.clear();
        }

        while(!hooksToRun.isEmpty()) {
            try {
                // A failing hook is logged and the rest still run; only Exception is caught.
                hooksToRun.poll().task.run();
            } catch(Exception e) {
                Logger.error(e, "Unexpected shutdown hook failure.");
            }
        }
    }

    public static void addLowPriorityHook(Runnable task) {
        synchronized(shutdownHooks) {
            // With three hooks already queued, the new one gets the LOW base value plus 3, so
            // later hooks of one group get larger values than earlier ones.
            shutdownHooks.add(new ShutdownHook(task, HookPriority.LOW.getValue() + shutdownHooks.size()));
        }
    }

    public static void addHighPriorityHook(Runnable task) {
        synchronized(shutdownHooks) {
            shutdownHooks.add(new ShutdownHook(task, HookPriority.HIGH.getValue() + shutdownHooks.size()));
        }
    }

    /**
     * Sets the currently active license and notifies the listeners.
     *
     * @param info the provider to set
     */
    public static void setLicenseInfo(DisplayInfoProvider info) {
        // Both parts of the record get the same provider.
        setLicenseState(new LicenseRecord(info, info));
    }

    private static void setLicenseState(LicenseRecord record) {
        licenseState = record;
        // Listeners fire on every set, even when the new record equals the old one.
        listeners.fireChange();
    }

    public static DisplayInfoProvider getLicenseInfo() {
        return licenseState.getLicenseInfo();
    }

    public static DisplayInfoProvider getLicenseInfoOrNull() {
        return licenseState.getLicenseInfoOrNull();
    }

    public static boolean isLicenseActive() {
        return licenseState.isLicenseActive();
    }

    public static DisplayInfoProvider getLicenseSnapshot() {
        return licenseState.getSnapshot();
    }

    public static ChangeListeners getListeners() {
        return listeners;
    }

    public static boolean hasFeature(Feature feature) {
        // An invalid licence status falls back to FREE, so features then come only from the free
        // edition.
        Edition edition = licenseState.getLicenseInfo().getStatus().isValid()
                ? licenseState.getLicenseInfo().getEdition() : Edition.FREE;

        return edition.hasFeature(feature);
    }

    public static boolean canUseFeature(Feature feature) {
        // True even without the feature when the licence is neither locked nor managed;
        // checkFeature applies the same test but shows the dialog instead.
        return hasFeature(feature)
                || (!AppRuntime.getLicenseInfo().isLocked() &&
                !AppRuntime.getLicenseInfo().isManaged());
    }

    public static boolean checkFeature(Shell shell, Feature feature) {
        if (AppRuntime.hasFeature(feature)) {
            return true;
        } else if (AppRuntime.getLicenseInfo().isLocked() ||
                AppRuntime.getLicenseInfo().isManaged()) {
            return false;
        } else {
            // Only an unlocked, unmanaged licence that lacks the feature reaches the dialog.
            return promptForFeature(shell, feature);
        }
    }

    public static boolean promptForFeature(Shell shell, Feature feature) {
        if (!hasFeature(feature)) {
            FeatureUnavailableDialog.show(shell, feature);
        }
        // Evaluated again after the dialog, reading whatever licence is in force by then.
        return hasFeature(feature);
    }

    /**
     * A new mutable list on each call, since addAppIcons removes entries from it.
     */
    private static List<String> getIconNames() {
        if(FeatureFlag.ROBO.isEnabled()) {
            return Lists.newArrayList(
                "16-ce.png",
                "24-ce.png",
                "32-ce.png",
                "40-ce.png",
                "48-ce.png",
                "128-ce.png",
                "256-ce.png");

        } else {
            return Lists.newArrayList(
                    "16.png",
                    "24.png",
                    "32.png",
                    "40.png",
                    "48.png",
                    "128.png",
                    "256.png");
        }
    }

    public static void addAppIcons(List<Image> list){
        List<String> toLoad = new ArrayList<>();
        String osDir = "windows";
        List<String> iconNames = getIconNames();
        if(Platform.isMac()) {
            osDir = "mac";
        } else if(Platform.isLinux()) {
            osDir = "linux";
            // At a device zoom of 200 on Linux the 256-pixel icon is dropped; both names are
            // removed because either list holds only one of them.
            if(DPIUtil.getDeviceZoom() == 200){
                iconNames.remove("256.png");
                iconNames.remove("256-ce.png");
            }
        }
        for(String s: iconNames)
            toLoad.add(String.format("t3/eldanex/icons/%s/%s", osDir, s));


        for (String path : toLoad) {
            // SWT images hold native resources, so the caller owns the created images and must
            // dispose of them.
            list.add(ImageDescriptor.createFromURL(AppRuntime.class.getClassLoader().getResource(path)).createImage());
        }
    }

    public static Date getInstallationDate() {
        return Date.from(AppRuntime.getAppManifest().getInstallationDate());
    }

    public static PlainVersion getInstallation() {
        return AppRuntime.getAppManifest().getInstallation();
    }

    public static boolean isOnlineCheckDue() {
        // Each of these calls builds a new LicenseManager and answers from it, not from the cached
        // licenseState.
        return new LicenseManager().isOnlineCheckDue();
    }

    public static boolean isFreeEdition() {
        return new LicenseManager().isFreeEdition();
    }

    public static boolean isProEdition() {
        return new LicenseManager().isProEdition();
    }

    public static boolean isExpired() {
        return new LicenseManager().isExpired();
    }

    public static void setOfflineMode(boolean offline) {
        new LicenseManager().setOfflineMode(offline);
    }

    public static void activateLicense() {
        new LicenseManager().activate();
        // The cached record is reloaded after activation so listeners see the change;
        // deactivateLicense does the same.
        refreshLicenseState();
    }

    public static void deactivateLicense() {
        new LicenseManager().deactivate();
        refreshLicenseState();
    }

    public static void refreshLicenseState() {
        setLicenseState(new LicenseManager().loadLicenseRecord());
    }

    public static boolean isEnterpriseEdition() {
        return new LicenseManager().isEnterpriseEdition();
    }

    public static Instant getInstallationInstant() {
        try {
            final EditionStorage storage = new EditionStorage(Edition.ENTERPRISE);
            final String installationDate = storage.read(
                    "installation-date-" + getInstallation().getVersionString());
            // The stored value is in seconds since the epoch. Any failure, such as a missing key,
            // an unparsable number or a storage error, falls back to the current time.
            return Instant.ofEpochSecond(Long.valueOf(Long.parseLong(installationDate)));
        } catch (final Exception e) {
            return Instant.now();
        }
    }

    public static void storeInstallationDate() {
        try {
            final EditionStorage storage = new EditionStorage(Edition.ENTERPRISE);
            storage.write(
                    "installation-date-" + getInstallation().getVersionString(),
                    Long.toString(getInstallationInstant().toEpochMilli() / 1000));
        } catch (final IOException ioException) {
            Logger.error(ioException, "Could not set installation date.");
        }
    }

    public static boolean isDefaultVersion() {
        return APP_VERSION.equals(getAppManifest().getVersion());
    }
}
