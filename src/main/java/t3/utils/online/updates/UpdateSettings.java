/*
 * Keeps the update state as prefixed keys in the application settings store and saves the settings
 * after every write; all methods are static and fetch the store anew on each call. Reads of absent
 * keys fall back to defaults: no stored URL, automatic checks on, no skip, no postpone time and
 * the full number of postpones.
 */
package t3.utils.online.updates;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import app.utils.AppConfig;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * The stored state of the update check: server URL, automatic checks, the skipped version, the
 * "remind me later" time, the remaining postpones per version and an update scheduled for the next
 * start. The system property {@value #URL_PROPERTY} overrides the stored server URL.
 */
public final class UpdateSettings {

    public static final String URL_PROPERTY = "3t.updateServer.url";
    /** The update server of the product (a placeholder address). */
    public static final String DEFAULT_URL = AppConfig.INSTANCE.getUrl() + "updates/check";
    /** How often a mandatory update can be postponed. */
    public static final int REMIND_LATER_LIMIT = 3;

    /**
     * Prefixed to every key, so the skip is stored as "update.skippedVersion".
     */
    private static final String PREFIX = "update.";

    private UpdateSettings() {
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().getStore();
    }

    private static String getString(String key) {
        Set<String> values = store().get(PREFIX + key);
        // The store keeps a set per key; the first element its iterator yields is taken, and an
        // empty set counts as absent.
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    private static void putString(String key, String value) {
        if (value == null) {
            // A null value removes the key, so the getter returns its default again.
            store().remove(PREFIX + key);
        } else {
            store().put(PREFIX + key, value);
        }
        // Saves after every single write, so each setter persists at once.
        AppSettings.getInstance().save();
    }

    /** The URL the update check asks. */
    public static String getServerUrl() {
        String property = System.getProperty(URL_PROPERTY);
        // A non-blank system property wins over the stored URL and is trimmed; a blank stored URL
        // falls back to the default.
        if (StringUtils.isNotBlank(property)) {
            return property.trim();
        }
        return StringUtils.defaultIfBlank(getStoredServerUrl(), DEFAULT_URL);
    }

    /** The URL stored in the settings, or null. */
    public static String getStoredServerUrl() {
        return getString("serverUrl");
    }

    public static void setServerUrl(String url) {
        // Blank input becomes null and so removes the stored URL.
        putString("serverUrl", StringUtils.trimToNull(url));
    }

    public static boolean isAutomaticCheck() {
        // True when the flag was never stored.
        return store().getFlag(PREFIX + "automaticCheck", true);
    }

    public static void setAutomaticCheck(boolean automatic) {
        store().setFlag(PREFIX + "automaticCheck", automatic);
        AppSettings.getInstance().save();
    }

    public static String getSkippedVersion() {
        return getString("skippedVersion");
    }

    public static void setSkippedVersion(String version) {
        putString("skippedVersion", version);
    }

    /** Until when (epoch milliseconds) automatic checks stay silent; 0 when not postponed. */
    public static long getRemindAfter() {
        String value = getString("remindAfter");
        // A stored value that is not a number makes parseLong throw NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }

    public static void setRemindAfter(long epochMillis) {
        // Zero or negative times remove the key, so the getter reads 0 again.
        putString("remindAfter", epochMillis <= 0 ? null : Long.toString(epochMillis));
    }

    /** How often the update to the version can still be postponed. */
    public static int getRemindCount(String version) {
        // One key per version, e.g. "update.remindCount.2025.2"; a version never postponed reads
        // as 3.
        String value = getString("remindCount." + version);
        return value == null ? REMIND_LATER_LIMIT : Integer.parseInt(value);
    }

    public static void setRemindCount(String version, int count) {
        // Negative counts are stored as 0.
        putString("remindCount." + version, Integer.toString(Math.max(0, count)));
    }

    /** The version the user chose to update to on the next start, or null. */
    public static String getScheduledVersion() {
        return getString("scheduledVersion");
    }

    public static void setScheduledVersion(String version) {
        // null clears the schedule; checkForUpdates does this before installing.
        putString("scheduledVersion", version);
    }
}
