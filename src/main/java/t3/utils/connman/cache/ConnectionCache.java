/*
 * Keeps one CachedConnection per config id, so callers with the same config share one counted
 * connection; entries are created on demand and stay in the map after their connection closes.
 */
package t3.utils.connman.cache;

import java.util.HashMap;
import java.util.Map;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;

public class ConnectionCache {

    // cached connections keyed by the connection info id
    private final Map connections = new HashMap<>();

    public Connection getConnection(ConnectionConfig connectionInfo) throws ConnectionException {
        // Only the map lookup holds the cache lock and acquire locks just the entry, so a slow
        // connect blocks only callers of that config.
        return getOrCreateConnection(connectionInfo).acquire();
    }

    public synchronized Connection getConnectedConnection(ConnectionConfig connectionInfo) {
        final CachedConnection cached = (CachedConnection) connections.get(connectionInfo.getId());
        if (cached == null) {
            return null;
        }
        final Connection connection = cached.getConnection();
        if (connection != null && connection.isConnected()) {
            return connection;
        }
        return null;
    }

    private synchronized CachedConnection getOrCreateConnection(ConnectionConfig connectionInfo) {
        return (CachedConnection) connections.computeIfAbsent(connectionInfo.getId(),
                uuid -> ConnectionFactory.createDefault(connectionInfo));
    }

}
