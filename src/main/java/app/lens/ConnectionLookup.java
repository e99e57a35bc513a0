/*
 * Looks up a connection id in the Access Manager singleton and maps any match to
 * ConnectionSettings. An empty Optional means Access Manager does not know the id, and a null
 * config id becomes a null string.
 */
package app.lens;

import java.util.Optional;
import java.util.UUID;

import t3.access.AccessManager;
import app.utils.connman.ConnectionConfig;

/**
 * Looks up connections managed by Access Manager.
 */
final class ConnectionLookup {

    private ConnectionLookup() {
    }

    static Optional findConnection(final UUID connectionId) {
        return AccessManager.getInstance().findConnection(connectionId).map(ConnectionLookup::toConnectionInfo);
    }

    static ConnectionSettings toConnectionInfo(final ConnectionConfig connection) {
        final UUID id = connection.getId();
        return new ConnectionSettings(id == null ? null : id.toString(), connection.getName().toString());
    }
}
