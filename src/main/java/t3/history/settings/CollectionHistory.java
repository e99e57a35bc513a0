/*
 * Reads and writes one boolean preference in the app settings. Reading returns true when the flag
 * was never stored, and every change is saved right away.
 */
package t3.history.settings;

import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * Whether collection history (recording the changes made to documents) is switched on; a
 * setting, on by default.
 */
public final class CollectionHistory {

    /**
     * Preference key. Changing it would leave earlier stored choices unread, so history would
     * switch back on by default.
     */
    static final String ENABLED = "collectionHistory.enabled";

    private CollectionHistory() {
    }

    public static boolean isEnabled() {
        return store().getFlag(ENABLED, true);
    }

    public static void enable() {
        setEnabled(true);
    }

    public static void disable() {
        setEnabled(false);
    }

    private static void setEnabled(boolean enabled) {
        store().setFlag(ENABLED, enabled);
        AppSettings.getInstance().save();
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }
}
