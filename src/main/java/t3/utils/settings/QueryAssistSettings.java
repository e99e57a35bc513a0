/*
 * Reads and writes the single flag that decides whether query assist starts on in new IntelliShell
 * tabs, kept under queryAssistEnabledByDefault in AppSettings.
 */
package t3.utils.settings;

/**
 * IntelliShell query-assist defaults kept in the application settings.
 */
public class QueryAssistSettings {

    private static final String KEY = "queryAssistEnabledByDefault";

    private final AppSettings owner;

    QueryAssistSettings(AppSettings owner) {
        this.owner = owner;
    }

    public boolean isEnabledByDefault() {
        // With nothing stored the flag defaults to on.
        return owner.getBoolean(KEY, true);
    }

    /**
     * Sets whether new IntelliShell tabs start with query assist on; with save the settings file is
     * written at once, otherwise on the next {@link AppSettings#save()}.
     */
    public void setEnabledByDefault(boolean enabled, boolean save) {
        owner.set(KEY, enabled);
        if (save) {
            owner.save();
        }
    }
}
