/*
 * Immutable holder of a connection id, a database and a collection name, returned as given with no
 * checks, so any part may be null.
 */
package t3.utils.export.location;

import java.util.UUID;

/**
 * The collection picked in an import source or target dialog.
 */
public class ImportSelection {

    /**
     * Holds the connection's id, not the connection itself.
     */
    private final UUID connection;
    private final String database;
    private final String collection;

    public ImportSelection(UUID connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    /** The id of the collection's connection. */
    public UUID getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
