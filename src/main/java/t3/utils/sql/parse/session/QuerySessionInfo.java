/*
 * Value holder for where a tab's SQL runs. The connection and the database are fixed at
 * construction, while the collection can be changed later through setCollection.
 */
package t3.utils.sql.parse.session;

import app.utils.connman.Connection;

/**
 * Where the SQL of a tab runs: the connection, the database and the collection the tab works on
 * (the collection follows the last statement run).
 */
public class QuerySessionInfo {

    private final Connection connection;
    private final String database;
    /**
     * This is the only field that is not final, so it is the only part of an info object that can
     * change after construction.
     */
    private String collection;

    public QuerySessionInfo(Connection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }
}
