/*
 * Keeps, per connection object and database, the moment the settings were last refreshed:
 * refreshSettings stamps the current time and getLastRefresh reads it back. The map is a
 * ConcurrentHashMap, so both may be called from different threads without extra locking.
 */
package t3.eldanex.gui.store;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;

/**
 * The main window's record of when each database's settings were last refreshed (after the
 * database list is reloaded or a collection is renamed), keyed by connection and database.
 */
public class SettingsStore {

    /**
     * Refresh times keyed by the string that key(...) builds; entries are overwritten on each
     * refresh and never removed.
     */
    private final Map<String, Instant> refreshed = new ConcurrentHashMap<>();

    /**
     * Marks the database's settings as refreshed now.
     */
    public void refreshSettings(Connection connection, String database) {
        String key = key(connection, database);
        refreshed.put(key, Instant.now());
        Logger.debug("Settings refreshed for {}", key);
    }

    /**
     * When the database's settings were last refreshed, or null when never.
     */
    public Instant getLastRefresh(Connection connection, String database) {
        return refreshed.get(key(connection, database));
    }

    private static String key(Connection connection, String database) {
        // The key combines the identity hash of the Connection object with the database name, e.g.
        // "12345678/shop". A different Connection object for the same server therefore gets its
        // own entries, and a null database gives the suffix "null".
        return System.identityHashCode(connection) + "/" + database;
    }
}
