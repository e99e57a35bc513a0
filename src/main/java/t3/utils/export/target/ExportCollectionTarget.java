package t3.utils.export.target;

import java.util.UUID;

/**
 * A collection picked as the target of a copy.
 */
public class ExportCollectionTarget implements ExportTarget {

    private final UUID connectionId;
    private final String database;
    private final String collection;

    public ExportCollectionTarget(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    @Override
    public UUID getConnectionId() {
        return connectionId;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public String getCollection() {
        return collection;
    }

    @Override
    public String toString() {
        return database + "." + collection;
    }
}
