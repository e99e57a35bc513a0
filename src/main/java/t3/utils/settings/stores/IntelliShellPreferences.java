/*
 * Reads and writes IntelliShell options in the application's preference store, every key under the
 * "intellishell." prefix. Each call reaches the store afresh through store(), so nothing is cached
 * in this singleton. Getters fall back to a default when a key is absent, and the periodic-query
 * option keeps a third, unset state by removing its key.
 */
package t3.utils.settings.stores;

import t3.eldanex.gui.intellishell.ResultTabDefaults;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * IntelliShell preferences (Preferences &gt; Tools &gt; IntelliShell) that are not part of the
 * shell settings: periodic queries, Query Assist for new tabs and the limit of result tabs. Kept
 * with the application settings.
 */
public final class IntelliShellPreferences {

    private static final IntelliShellPreferences INSTANCE = new IntelliShellPreferences();
    private static final String PREFIX = "intellishell.";

    private IntelliShellPreferences() {
    }

    public static IntelliShellPreferences getInstance() {
        return INSTANCE;
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }

    /** Whether periodic queries are allowed; null when the user never chose. */
    public Boolean getPeriodicQueryEnabled() {
        // The key is read twice. A missing key (get returns null) gives null, so callers can tell
        // "never chose" from false; otherwise the stored flag is returned.
        return store().get(PREFIX + "periodicQuery") == null ? null : store().getFlag(PREFIX + "periodicQuery", false);
    }

    public void setPeriodicQueryEnabled(Boolean enabled) {
        // Null removes the key, which brings getPeriodicQueryEnabled back to null rather than
        // storing false.
        if (enabled == null) {
            store().remove(PREFIX + "periodicQuery");
        } else {
            store().setFlag(PREFIX + "periodicQuery", enabled);
        }
    }

    public boolean isQueryAssistDefault() {
        return store().getFlag(PREFIX + "queryAssistDefault", true);
    }

    public void setQueryAssistDefault(boolean enabled) {
        store().setFlag(PREFIX + "queryAssistDefault", enabled);
    }

    public boolean isLimitResultTabs() {
        return store().getFlag(PREFIX + "limitResultTabs", false);
    }

    public void setLimitResultTabs(boolean limit) {
        store().setFlag(PREFIX + "limitResultTabs", limit);
    }

    public int getMaxResultTabs() {
        int tabs = store().getInt(PREFIX + "maxResultTabs");
        // Any stored value not above zero means unset. A stored 0 gives the ResultTabDefaults
        // count, and a stored 5 gives 5.
        return tabs > 0 ? tabs : ResultTabDefaults.getDefaultMaxResultTabs();
    }

    public void setMaxResultTabs(int tabs) {
        // Stored as given, zero and negatives included; those read back as the default.
        store().setInt(PREFIX + "maxResultTabs", tabs);
    }
}
