/*
 * Reads and writes the raw shell output line limit through AppSettings, substituting
 * DEFAULT_OUTPUT_LIMIT for any stored value that is not positive; writing saves the settings at
 * once.
 */
package t3.utils.prefs.shell;

import t3.utils.settings.AppSettings;

/**
 * IntelliShell preferences kept across sessions: the number of lines the raw shell output tab
 * keeps.
 */
public final class ShellSettings {

    /**
     * The output limit unless the user sets another.
     */
    public static final int DEFAULT_OUTPUT_LIMIT = 10_000;

    private static final String OUTPUT_LIMIT_KEY = "shellOutputLimit";
    private static final ShellSettings INSTANCE = new ShellSettings();

    private ShellSettings() {
    }

    public static ShellSettings getInstance() {
        return INSTANCE;
    }

    public int getOutputLimit() {
        int stored = AppSettings.instance().getPreferences().getInt(OUTPUT_LIMIT_KEY);
        // A stored 0 or negative number gives 10,000.
        return stored > 0 ? stored : DEFAULT_OUTPUT_LIMIT;
    }

    /**
     * Stores the limit (values below 1 restore the default) and writes the settings.
     */
    public void setOutputLimit(int limit) {
        // setOutputLimit(-5) stores 10,000, so a non-positive value is never kept; the save right
        // after puts the limit on disk without waiting for other settings.
        AppSettings.instance().getPreferences().setInt(OUTPUT_LIMIT_KEY, limit > 0 ? limit : DEFAULT_OUTPUT_LIMIT);
        AppSettings.instance().save();
    }
}
