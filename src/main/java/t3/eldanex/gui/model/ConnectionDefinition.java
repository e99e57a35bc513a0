/*
 * Immutable holder of a connection id, a database name and a collection name, set once in the
 * constructor. It can describe a target collection that is not yet created.
 */
package t3.eldanex.gui.model;

import java.util.UUID;

/**
 * A collection planned on a connection (e.g. a target that does not exist yet): the connection's
 * id, the database and the collection.
 */
public class ConnectionDefinition {

    private final UUID id;
    private final String databaseName;
    private final String collectionName;

    public ConnectionDefinition(UUID id, String databaseName, String collectionName) {
        this.id = id;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    /** The id of the connection. */
    public UUID getId() {
        return id;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }
}
