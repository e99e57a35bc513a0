/*
 * Lease over a connection the caller already holds: acquire returns the same instance every time
 * and release does nothing, so no counting or closing happens.
 */
package t3.utils.connman.cache;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;

public class FixedConnectionLease implements ConnectionLease {
    private final Connection connection;

    public FixedConnectionLease(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection acquire() throws ConnectionException {
        return connection;
    }

    @Override
    public void release() {
    }

    @Override
    public ConnectionConfig getConnectionInfo() {
        return connection.getConfig();
    }
}
