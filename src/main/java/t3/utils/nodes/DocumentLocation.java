/*
 * Points at a collection, and optionally one document in it, on a connection held either directly
 * or by id. The id form looks up the open connection each time it is asked. getTarget turns the
 * location into a reference that uses the id only.
 */
package t3.utils.nodes;

import java.util.UUID;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.utils.model.CollectionRef;

/**
 * Where a tab or an operation points: a connection, database and collection, and optionally one
 * document in it (by _id).
 */
public class DocumentLocation {

    private final UUID connectionId;
    private final Connection connection;
    private final String databaseName;
    private final String collectionName;
    private final Object documentId;

    public DocumentLocation(Connection connection, String databaseName, String collectionName, Object documentId) {
        this.connection = connection;
        // The id is taken from the connection so getTarget and getConnectionId work for both
        // constructors; a null connection leaves the id null.
        this.connectionId = connection == null ? null : connection.getId();
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.documentId = documentId;
    }

    /**
     * For a connection known by id only; the open connection is looked up when asked for.
     */
    public DocumentLocation(UUID connectionId, String databaseName, String collectionName, Object documentId) {
        // No connection is kept here, so getConnection searches the open connections on every
        // call.
        this.connection = null;
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.documentId = documentId;
    }

    /**
     * The connection given at creation, else the open connection with the id, else null.
     */
    public Connection getConnection() {
        if (connection != null || connectionId == null) {
            return connection;
        }
        // Scans every open connection on each call; when the connection with this id is no longer
        // open, the result is null.
        for (Connection open : ConnectionManager.getInstance().listConnections()) {
            if (connectionId.equals(open.getId())) {
                return open;
            }
        }
        return null;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Same value as getDatabaseName.
     */
    public String getDatabase() {
        return databaseName;
    }

    /**
     * Same value as getCollectionName.
     */
    public String getCollection() {
        return collectionName;
    }

    /** The _id of the document, or null when the location is the collection itself. */
    public Object getDocumentId() {
        return documentId;
    }

    /** The target collection as a reference that outlives the connection. */
    public CollectionRef getTarget() {
        return new CollectionRef(connectionId, databaseName, collectionName);
    }

    @Override
    public String toString() {
        // Example: database shop, collection orders and _id 42 give "shop.orders 42"; without an
        // _id the result is just "shop.orders".
        return databaseName + "." + collectionName + (documentId == null ? "" : " " + documentId);
    }
}
