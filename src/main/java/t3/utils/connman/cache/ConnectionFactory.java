/*
 * Builds new, unconnected CachedConnection instances: the default one connects through the shared
 * ConnectionManager, and the direct one connects through the MongoDB ConnectionPool via
 * DirectConnector.
 */
package t3.utils.connman.cache;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;

public class ConnectionFactory {

    public static CachedConnection createDefault(ConnectionConfig connectionInfo) {
        return create(connectionInfo, new ManagerConnector(ConnectionManager.getInstance()));
    }

    public static CachedConnection createDirect(ConnectionConfig connectionInfo) {
        return create(connectionInfo, new DirectConnector());
    }

    public static CachedConnection create(ConnectionConfig connectionInfo, ConnectionConnector connector) {
        return new CachedConnection(connectionInfo, connector);
    }

}
