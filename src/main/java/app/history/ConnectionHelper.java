/*
 * A connection counts as shared when the connection manager has no config for its id, or when that
 * config has an owner id.
 */
package app.history;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;

/**
 * Whether a connection is shared (managed by the access manager or not saved on this computer);
 * collection history is kept only for local connections.
 */
final class ConnectionHelper {

    private ConnectionHelper() {
    }

    static boolean isShared(UUID connectionId) {
        // An id with no saved config is counted as shared as well, so it is never treated as a
        // local connection.
        ConnectionConfig config = ConnectionManager.getInstance().getConnection(connectionId);
        // an owner marks a connection managed by the access manager (managedEnabled only says it may be used)
        return config == null || config.getOwnerId() != null;
    }
}
