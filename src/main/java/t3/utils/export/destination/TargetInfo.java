/*
 * An immutable value of three fields set once in the constructor, with no checks, so any of them
 * may be null. TargetSelectionDialog reads the connection id to choose its starting connection and
 * returns its pick as the TargetResult subclass.
 */
package t3.utils.export.destination;

import java.util.UUID;

/**
 * The collection currently chosen as an import's target, by connection id, database and name.
 * The other picks of one collection (the dialog's result, a copy's target, an import unit's
 * target, a find query's source) extend it.
 */
public class TargetInfo {

    /**
     * When null, TargetSelectionDialog opens without a connection.
     */
    private final UUID connectionId;
    private final String database;
    private final String collection;

    public TargetInfo(UUID connectionId, String database, String collection) {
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
