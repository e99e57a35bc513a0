/*
 * Gives the application-wide defaults a connection falls back on. The MongoDB tools settings are
 * kept as one JSON string under a single key of the set-valued preference store, and Gson converts
 * them on each read and write. The default page size is read straight from AppSettings. One
 * instance serves the whole program and holds no state of its own, so every call sees the value
 * currently stored.
 */
package t3.utils.prefs;

import java.util.Set;

import com.google.gson.Gson;

import t3.utils.settings.AppSettings;
import t3.utils.tools.ToolsSettings;

/**
 * Application-wide defaults that a connection uses unless it has its own: the MongoDB tools
 * executables and the initial result page size.
 */
public final class GlobalPreferences {

    private static final String TOOLS_KEY = "toolsSettings";
    private static final Gson GSON = new Gson();
    private static final GlobalPreferences INSTANCE = new GlobalPreferences();

    private GlobalPreferences() {
    }

    public static GlobalPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * The global MongoDB tools settings; empty paths when none are set.
     */
    public ToolsSettings getToolsSettings() {
        Set<String> stored = AppSettings.instance().getPreferences().get(TOOLS_KEY);
        if (stored == null || stored.isEmpty()) {
            return new ToolsSettings();
        }
        try {
            // Only the first element of the stored set is read; JSON that Gson cannot parse, or
            // that parses to null, yields empty settings instead of an error.
            ToolsSettings settings = GSON.fromJson(stored.iterator().next(), ToolsSettings.class);
            return settings == null ? new ToolsSettings() : settings;
        } catch (RuntimeException e) {
            return new ToolsSettings();
        }
    }

    /**
     * Stores the global MongoDB tools settings (Preferences &gt; MongoDB Tools).
     */
    public void setToolsSettings(ToolsSettings settings) {
        // A null argument is stored as the JSON of empty settings, so a later read gets empty
        // settings back rather than a missing value.
        AppSettings.instance().getPreferences().put(TOOLS_KEY, GSON.toJson(settings == null ? new ToolsSettings() : settings));
    }

    /**
     * The initial number of documents per result page.
     */
    public int getPageSize() {
        return AppSettings.instance().getDefaultPageSize();
    }
}
