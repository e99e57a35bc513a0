/*
 * A SettingsStore whose section is named userPreferences. plus the group name, e.g.
 * userPreferences.general for the shared group returned by getInstance. Besides the inherited
 * typed getters it holds the reactivation-pending flag and a save that writes the whole
 * AppSettings file.
 */
package t3.utils.settings;

/**
 * A named group of the user's preferences inside the settings file (e.g. the layout of one
 * view); {@link #getInstance()} is the general group.
 */
public class UserPreferences extends SettingsStore {

    private static final String PREFIX = "userPreferences.";
    private static final String REACTIVATION_PENDING = "reactivationPending";

    private static UserPreferences instance;

    public UserPreferences(String name) {
        super(AppSettings.getInstance(), PREFIX + name);
    }

    public static synchronized UserPreferences getInstance() {
        if (instance == null) {
            // Created lazily under the class lock, so all callers share one general group.
            instance = new UserPreferences("general");
        }
        return instance;
    }

    /**
     * True while a trial reactivation waits to be confirmed by the licence server.
     */
    public boolean isReactivationPending() {
        return getFlag(REACTIVATION_PENDING, false);
    }

    public void setReactivationPending(boolean pending) {
        setFlag(REACTIVATION_PENDING, pending);
    }

    /**
     * Writes the settings file.
     */
    public void save() {
        AppSettings.getInstance().save();
    }
}
