/*
 * Contract for borrowing a connection: each acquire is paired with one release when the caller is
 * done.
 */
package t3.utils.connman.cache;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.Connection;

public interface ConnectionLease {

    ConnectionConfig getConnectionInfo();

    Connection acquire() throws ConnectionException;

    void release();

}
