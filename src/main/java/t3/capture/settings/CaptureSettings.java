/*
 * Decides whether documents are captured before a change, from the connection's HistoryOptions,
 * the global CollectionHistory preference and the database and collection names. Each connection
 * check reads options through options(), which gives null for a missing connection or config, and
 * null options make every connection check false.
 */
package t3.capture.settings;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.HistoryOptions;
import t3.history.settings.CollectionHistory;

/**
 * Whether documents are captured for the collection history before a change: the global
 * preference, the connection's Collection History settings and the collection itself.
 */
public final class CaptureSettings {

    private CaptureSettings() {
    }

    private static HistoryOptions options(Connection connection) {
        ConnectionConfig config = connection == null ? null : connection.getConfig();
        return config == null ? null : config.getHistoryOptions();
    }

    /**
     * True when the connection records history: "always", or "global default" with the
     * preference on. Temporary connections never record.
     */
    public static boolean isConnectionEnabled(Connection connection) {
        HistoryOptions options = options(connection);
        // options is non-null only when a config exists, so getConfig() here is not null;
        // temporary and never both win over always.
        if (options == null || connection.getConfig().isTemporary() || options.isNeverEnabled()) {
            return false;
        }
        return options.isAlwaysEnabled() || CollectionHistory.isEnabled();
    }

    /**
     * System collections and the server's own databases (admin, local, config) are never captured.
     */
    public static boolean isCollectionEnabled(Connection connection, String database, String collection) {
        if (database == null || collection == null) {
            return false;
        }
        // Names are matched exactly, so "Admin" is not excluded.
        if ("admin".equals(database) || "local".equals(database) || "config".equals(database)) {
            return false;
        }
        // "system.users" is excluded, "systemx" is not.
        return !collection.startsWith("system.");
    }

    /**
     * True when the connection has history settings to follow; a connection set to "always"
     * records even while the global preference is off.
     */
    public static boolean isCaptureConfigured(Connection connection) {
        HistoryOptions options = options(connection);
        // With the preference on, any connection that has HistoryOptions gives true, whatever its
        // always or never setting.
        return options != null && (options.isAlwaysEnabled() || CollectionHistory.isEnabled());
    }

    /**
     * Updates are recorded unless the connection's own settings ("always") leave them out.
     */
    public static boolean isUpdateCaptureEnabled(Connection connection) {
        HistoryOptions options = options(connection);
        // Outside "always" this is true whatever isRecordUpdate says; under "always" it follows
        // isRecordUpdate.
        return options != null && (!options.isAlwaysEnabled() || options.isRecordUpdate());
    }

    /**
     * Deletions are recorded unless the connection's own settings ("always") leave them out.
     */
    public static boolean isDeleteCaptureEnabled(Connection connection) {
        HistoryOptions options = options(connection);
        // Same rule, with isRecordDeletion deciding under "always".
        return options != null && (!options.isAlwaysEnabled() || options.isRecordDeletion());
    }
}
