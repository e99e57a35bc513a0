/*
 * Opens a connection straight from the MongoDB ConnectionPool singleton and records any thrown
 * exception in the same OperationStatus the pool reports into, then throws that status's error
 * when it does not report success.
 */
package t3.utils.connman.cache;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.OperationStatus;
import t3.utils.connman.mongodb.ConnectionPool;

public class DirectConnector implements ConnectionConnector {

    @Override
    public Connection connect(ConnectionConfig connectionInfo) throws Throwable {
        final OperationStatus status = new OperationStatus();
        Connection connection = null;
        try {
            connection = ConnectionPool.getInstance().connect(connectionInfo, status);
        } catch (Exception e) {
            status.addError(e);
        }
        if (!status.isSuccess()) {
            throw status.getError();
        } else {
            return connection;
        }
    }

}
