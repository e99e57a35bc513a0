/*
 * Combines an in-memory shutdown flag with two values kept in the AppSettings prefs store: the
 * session-restore choice and the accepted licence checksum. The restore choice has three states,
 * with null meaning never chosen, and isSessionRestoreEnabled turns null into on. Both stored
 * setters save the file immediately.
 */
package t3.utils.settings.session;

import java.util.Set;

import t3.utils.gui.eula.EulaChecksum;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * State of the running program session: whether it is shutting down, whether the last session is
 * restored at start, and which licence agreement (by checksum) the user accepted. The last two
 * are kept in the settings.
 */
public final class ProductSession {

    private static final ProductSession INSTANCE = new ProductSession();

    private static final String SESSION_RESTORE = "session.restoreEnabled";
    private static final String EULA_CHECKSUM = "session.acceptedEula";

    /**
     * volatile so a shutdown started on one thread is seen by other threads at once.
     */
    private volatile boolean shuttingDown;

    private ProductSession() {
    }

    public static ProductSession getInstance() {
        return INSTANCE;
    }

    /** True once the program has started to shut down; closing prompts are no longer shown then. */
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    /** The stored choice, or null when the user never chose. */
    public Boolean getSessionRestoreEnabled() {
        Set<String> value = store().get(SESSION_RESTORE);
        // A stored boolean reads back through the string set as "true" or "false", which
        // Boolean.valueOf turns back into the flag.
        return value == null || value.isEmpty() ? null : Boolean.valueOf(value.iterator().next());
    }

    public void setSessionRestoreEnabled(Boolean enabled) {
        if (enabled == null) {
            // Removing the key returns the choice to never-chosen, so the default of on applies
            // again.
            store().remove(SESSION_RESTORE);
        } else {
            store().setFlag(SESSION_RESTORE, enabled);
        }
        AppSettings.getInstance().save();
    }

    /** Session restore is on unless the user turned it off. */
    public boolean isSessionRestoreEnabled() {
        Boolean enabled = getSessionRestoreEnabled();
        return enabled == null || enabled;
    }

    /** True when the user accepted the agreement with this checksum. */
    public boolean isEulaAccepted(EulaChecksum checksum) {
        // A missing or empty checksum never counts as accepted.
        if (checksum == null || !checksum.hasValue()) {
            return false;
        }
        // put replaces the earlier value, so only the checksum recorded last is found here.
        Set<String> accepted = store().get(EULA_CHECKSUM);
        return accepted != null && accepted.contains(checksum.getValue());
    }

    /** Records that the user accepted the agreement with this checksum. */
    public void setEulaAccepted(EulaChecksum checksum) {
        store().put(EULA_CHECKSUM, checksum.getValue());
        AppSettings.getInstance().save();
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }
}
