/*
 * Wraps one Connection for the length of a task run; close hands it back to ConnectionManager, so
 * try-with-resources releases it when the run ends.
 */
package app.utils.connman;

/**
 * A connection opened for one run of a task (outside the connection tree), closed again when the run ends.
 */
public final class ActiveConnection implements AutoCloseable {

    /** Opens task-run connections from saved configs. */
    @FunctionalInterface
    public interface Factory {
        /**
         * Throws ConnectionException when a connection cannot be opened from the config.
         */
        ActiveConnection createConnection(ConnectionConfig config) throws ConnectionException;
    }

    private final Connection connection;

    public ActiveConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public java.util.UUID getId() {
        // Delegates to the wrapped connection, so this is the connection's own id.
        return connection.getId();
    }

    @Override
    public void close() {
        ConnectionManager.getInstance().release(connection);
    }
}
