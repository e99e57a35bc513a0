/*
 * Shares one lazily opened connection among users by counting them: acquire connects through the
 * injected ConnectionConnector on first use and counts the caller, and release uncounts. When the
 * count reaches zero, a check runs five seconds later on a shared background thread and closes the
 * connection if nobody acquired it meanwhile. The connection, the failure and the count are
 * guarded by the instance monitor, so these steps never interleave.
 */
package t3.utils.connman.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

import app.utils.AppRuntime;
import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import t3.utils.connman.mongodb.ConnectionPool;

public final class CachedConnection implements ConnectionLease {

    /**
     * One scheduler thread serves every instance; the application's low-priority runtime hook
     * shuts it down.
     */
    private static final ScheduledExecutorService disconnectExecutor = Executors
            .newSingleThreadScheduledExecutor(NamedThread.factory("CachedConnectionProvider disconnection thread"));

    static {
        AppRuntime.addLowPriorityHook(() -> disconnectExecutor.shutdown());
    }

    private final ConnectionConfig connectionInfo;
    private final ConnectionConnector connector;
    private Connection connection;
    /**
     * Once set, every later acquire rethrows this failure instead of reconnecting.
     */
    private volatile Throwable failure;
    private int userCount = 0;

    public CachedConnection(ConnectionConfig connectionInfo, ConnectionConnector connector) {
        Validate.notNull(connectionInfo, "connectionInfo must not be null");
        this.connectionInfo = connectionInfo;
        this.connector = connector;
    }

    @Override
    public ConnectionConfig getConnectionInfo() {
        return this.connectionInfo;
    }

    /**
     * Peeks without counting a user, so the result may be null or be closed when the grace period
     * ends.
     */
    public synchronized Connection getConnection() {
        return connection;
    }

    @Override
    public synchronized Connection acquire() throws ConnectionException {
        // The connection is null both before first use and after a delayed disconnect, so acquire
        // reconnects in either case.
        if (connection == null && failure == null) {
            connect();
        }
        if (failure != null) {
            if (failure instanceof ConnectionException) {
                throw (ConnectionException) failure;
            } else if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            } else {
                // Other throwables, Errors included, are wrapped to fit the declared exception.
                throw new ConnectionException(failure.getMessage(), failure);
            }
        } else {
            userCount++;
            return connection;
        }
    }

    private void connect() {
        try {
            connection = connector.connect(connectionInfo);
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null && connection != null) {
            disconnect();
        }
    }

    @Override
    public synchronized void release() {
        if (userCount == 0) {
            throw new IllegalStateException("No users to detach");
        }
        userCount--;
        // Example: a release at 0s drops the count to zero and an acquire at 2s raises it to one,
        // so the check at 5s finds a user and keeps the connection.
        if (userCount == 0) {
            // disconnect after a grace period unless a new user arrives meanwhile
            disconnectExecutor.schedule(this::disconnectIfUnused, 5, TimeUnit.SECONDS);
        }
    }

    private synchronized void disconnectIfUnused() {
        if (userCount == 0 && connection != null) {
            disconnect();
        }
    }

    private void disconnect() {
        ConnectionPool.getInstance().disconnect(connection);
        connection = null;
    }

}
