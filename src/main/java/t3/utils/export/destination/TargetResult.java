package t3.utils.export.destination;

import java.util.UUID;

/**
 * The collection picked in the target selection dialog.
 */
public class TargetResult {

    private final UUID connectionId;
    private final String database;
    private final String collection;

    public TargetResult(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
