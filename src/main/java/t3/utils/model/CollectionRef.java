/*
 * Identifies a collection, and optionally one of its indexes, by value: a connection id plus
 * names. The live Connection is looked up again on each getConnection call, so the reference
 * outlives connects and disconnects. Equality and hashing cover all four fields, while
 * isSameCollection ignores the index.
 */
package t3.utils.model;

import java.util.Objects;
import java.util.UUID;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;

/**
 * Names a collection (and optionally one of its indexes) by connection id, database and
 * collection, so it can be kept while the connection opens and closes.
 */
public class CollectionRef {

    private final UUID connectionId;
    private final String databaseName;
    private final String collectionName;
    private final String indexName;

    /**
     * A reference to the collection itself, with a null index name.
     */
    public CollectionRef(UUID connectionId, String databaseName, String collectionName) {
        this(connectionId, databaseName, collectionName, null);
    }

    public CollectionRef(UUID connectionId, String databaseName, String collectionName, String indexName) {
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.indexName = indexName;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    /**
     * The open connection with this id, or null when it is not open.
     */
    public Connection getConnection() {
        if (connectionId == null) {
            return null;
        }
        // A linear scan of the manager's current connections, matching by id.
        for (Connection connection : ConnectionManager.getInstance().listConnections()) {
            if (connectionId.equals(connection.getId())) {
                return connection;
            }
        }
        return null;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /** The index this reference points at, or null for the collection as a whole. */
    public String getIndexName() {
        return indexName;
    }

    /** True when both name the same collection, whatever index they point at. */
    public boolean isSameCollection(CollectionRef other) {
        // Null fields compare equal through Objects.equals. For example, references to db.users
        // with indexes a and b name the same collection but are not equal.
        return other != null && Objects.equals(connectionId, other.connectionId)
                && Objects.equals(databaseName, other.databaseName)
                && Objects.equals(collectionName, other.collectionName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CollectionRef other)) {
            return false;
        }
        return isSameCollection(other) && Objects.equals(indexName, other.indexName);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal references get equal hashes.
        return Objects.hash(connectionId, databaseName, collectionName, indexName);
    }

    @Override
    public String toString() {
        // Gives e.g. shop.orders, or shop.orders [total_1] when an index is set.
        return databaseName + "." + collectionName + (indexName == null ? "" : " [" + indexName + "]");
    }
}
