/*
 * Names one database of a connection as an export source; both its label and its toString are the
 * database name.
 */
package t3.utils.export.source;

import java.util.UUID;

/**
 * Every collection of one database picked as a source.
 */
public class DatabaseSource implements ExportSource {

    private final UUID connectionId;
    private final String database;

    public DatabaseSource(UUID connectionId, String database) {
        this.connectionId = connectionId;
        this.database = database;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    /** The database name. */
    public String getLabel() {
        // A null database gives an empty label rather than "null", so toString never returns null.
        return database == null ? "" : database;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
