/*
 * Immutable value that names one collection on a connection. The three fields are set once in the
 * constructor and only read afterwards, and toString renders them as database.collection, e.g.
 * "shop.orders".
 */
package t3.eldanex.gui.schema;

import app.utils.connman.Connection;

/**
 * A collection picked by the user: its connection, database and name.
 */
public class CollectionSelection {

    private final Connection connection;
    private final String database;
    private final String collection;

    public CollectionSelection(Connection connection, String database, String collection) {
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

    @Override
    public String toString() {
        return database + "." + collection;
    }
}
