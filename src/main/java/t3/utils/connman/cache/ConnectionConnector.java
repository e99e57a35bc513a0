/*
 * Strategy that opens a connection for a config, throwing any failure.
 */
package t3.utils.connman.cache;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;

public interface ConnectionConnector {

    Connection connect(ConnectionConfig connectionInfo) throws Throwable;

}
