/*
 * Static checks combining the global history preference with a connection's settings. The stored
 * connection configuration, when there is one for the id, decides over the configuration being
 * edited.
 */
package t3.core.history;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.settings.AppSettings;

/**
 * Whether collection history (recording changed and deleted documents) can be used: globally,
 * and for one connection.
 */
public final class HistoryUtils {

    /**
     * The flag of the global collection history preference.
     */
    public static final String ENABLED_FLAG = "collectionHistoryEnabled";

    private HistoryUtils() {
    }

    /**
     * True when collection history is switched on in the preferences.
     */
    public static boolean isAvailable() {
        // A flag that was never written counts as enabled.
        return AppSettings.instance().getFlags().getFlag(ENABLED_FLAG, true);
    }

    /**
     * True when history can be set up for the connection being edited: history is available and
     * the connection is a saved, local one (not temporary and not managed read-only).
     */
    public static boolean isEnabledFor(ConnectionConfig connection, UUID connectionId) {
        if (!isAvailable() || connection == null) {
            return false;
        }
        ConnectionConfig saved = ConnectionManager.getInstance().getConnection(connectionId);
        // A saved configuration for the id wins, so a change made in the editor but not yet saved
        // does not change the answer.
        ConnectionConfig subject = saved != null ? saved : connection;
        // Temporary connections never qualify. A read-only connection qualifies only when it is
        // read-only-locked.
        return !subject.isTemporary() && (subject.isReadOnlyLock() || !subject.isReadOnly());
    }
}
