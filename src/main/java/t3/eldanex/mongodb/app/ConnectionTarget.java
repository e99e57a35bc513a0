/*
 * Pairs a connection with a database name as an immutable value; the no-argument constructor
 * leaves both null, and isComplete reports whether both parts were supplied.
 */
package t3.eldanex.mongodb.app;

import app.utils.connman.Connection;

public class ConnectionTarget {
    private final Connection connection;
    private final String databaseName;

    public ConnectionTarget(Connection connection, String databaseName) {
        this.connection = connection;
        this.databaseName = databaseName;
    }

    public ConnectionTarget() {
        this.connection = null;
        this.databaseName = null;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * False for the no-argument instance and for any instance built with either part null.
     */
    public boolean isComplete() {
        return connection != null && databaseName != null;
    }
}
