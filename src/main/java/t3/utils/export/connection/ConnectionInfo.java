/*
 * Holds the connection name, database and collection an import writes into. Any of them may be
 * null and is then left out of the label.
 */
package t3.utils.export.connection;

import t3.utils.export.ImportDescriptor;

/**
 * The connection (and optionally database and collection) an import writes into, as the target
 * page shows it; its label reads "connection > database > collection".
 */
public class ConnectionInfo implements ImportDescriptor {

    private final String connectionName;
    private final String database;
    private final String collection;

    public ConnectionInfo(String connectionName, String database, String collection) {
        this.connectionName = connectionName;
        this.database = database;
        this.collection = collection;
    }

    /**
     * Overriding getServerName and not getSource means getConnectionName and describe() see this
     * name, but getSource() still returns null.
     */
    @Override
    public String getServerName() {
        return connectionName;
    }

    /**
     * getDatabase and getCollection are the bottom of their chains, so getDatabaseName,
     * getCollectionName and the label all pick these up.
     */
    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public String getCollection() {
        return collection;
    }
}
