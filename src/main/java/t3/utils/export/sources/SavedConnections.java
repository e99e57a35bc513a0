/*
 * Finds a saved connection config by id through ConnectionManager and gives its name for display.
 */
package t3.utils.export.sources;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;

/**
 * Looks up saved connections for the connection sources.
 */
final class SavedConnections {

    private SavedConnections() {
    }

    static ConnectionConfig find(UUID id) {
        if (id == null) {
            return null;
        }
        Object found = ConnectionManager.getInstance().findConnection(id);
        // Anything found that isn't a ConnectionConfig counts as not found.
        return found instanceof ConnectionConfig config ? config : null;
    }

    static String name(UUID id) {
        ConnectionConfig config = find(id);
        // A missing connection gets a fixed name, so labels never show null.
        return config == null ? "<Connection not found>" : config.getName();
    }
}
