/*
 * Wraps the ConnectionManager singleton behind a singleton of its own. connect hands the config
 * and listener to connectTo and returns its connection or passes on its ConnectionException.
 * disconnect logs the connection and passes it to release.
 */
package t3.utils.connman.mongodb;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionManager;

/**
 * Opens connections right away on the calling thread (for background work that manages its own
 * connection) and closes them again; the connections are registered with the
 * {@link ConnectionManager} like any other.
 */
public final class ConnectionPool {

    private static final ConnectionPool INSTANCE = new ConnectionPool();

    private ConnectionPool() {
    }

    public static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to the config's servers, reporting progress and the outcome to the listener.
     */
    public Connection connect(ConnectionConfig config, ConnectionListener listener) throws ConnectionException {
        return ConnectionManager.getInstance().connectTo(config, listener, null);
    }

    /**
     * Closes the connection; null is ignored.
     */
    public void disconnect(Connection connection) {
        // Null is accepted, so a caller can disconnect in a finally block even when connect threw.
        if (connection == null) {
            return;
        }
        Logger.debug("Closing pooled connection {}", connection);
        ConnectionManager.getInstance().release(connection);
    }
}
