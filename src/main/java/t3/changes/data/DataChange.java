/*
 * Describes one change to a collection's documents: the connection, database and collection it
 * applies to, plus a text description. It is immutable once built. toString gives the description
 * followed by database.collection, for example "Delete on shop.orders".
 */
package t3.changes.data;

import app.utils.connman.Connection;

/**
 * A change made to the documents of one collection (insert, update, delete, import ...), so open
 * views of that collection can reload.
 */
public class DataChange {

    private final Connection connection;
    private final String database;
    private final String collection;
    private final String description;

    /**
     * No argument is checked, and null parts print as "null" in toString.
     */
    public DataChange(Connection connection, String database, String collection, String description) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.description = description;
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

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description + " on " + database + "." + collection;
    }
}
