/*
 * Opens a connection through the application's ConnectionManager and waits for the result, then
 * turns an error that the manager reported to its listener into a thrown exception.
 */
package t3.utils.connman.cache;

import java.util.concurrent.atomic.AtomicReference;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;

public class ManagerConnector implements ConnectionConnector {

    private final ConnectionManager connectionManager;

    public ManagerConnector(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public Connection connect(ConnectionConfig connectionInfo) throws Throwable {
        final AtomicReference<Throwable> errorHolder = new AtomicReference<>();
        final Connection connection = (Connection) connectionManager.connect(connectionInfo, ConnectionOperation.CONNECT,
                new ErrorCapturingListener(this, errorHolder)).get();
        // The listener stores the error passed to onComplete; a non-null error is thrown even when
        // a connection object came back.
        final Throwable error = errorHolder.get();
        if (error != null)
            throw error;
        return connection;
    }

}
