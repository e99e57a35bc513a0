/*
 * Holds the unchangeable description of one export: the source connection id, the database name,
 * the collection names and the target SQL connection id, all fixed when the object is constructed.
 */
package t3.utils.sqlexport;

import java.util.List;
import java.util.UUID;

/**
 * What a migration to SQL exports: collections of a MongoDB database and the SQL connection the
 * tables are written to.
 */
public class SqlExport {

    private final UUID sourceConnectionId;
    private final String database;
    private final List<String> collections;
    private final UUID targetSqlConnectionId;

    public SqlExport(UUID sourceConnectionId, String database, List<String> collections, UUID targetSqlConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
        this.database = database;
        // A null list becomes empty, and any other list is copied into an unmodifiable one, so
        // later changes by the caller don't reach the export; List.copyOf also rejects null
        // elements.
        this.collections = collections == null ? List.of() : List.copyOf(collections);
        this.targetSqlConnectionId = targetSqlConnectionId;
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public String getDatabase() {
        return database;
    }

    public List<String> getCollections() {
        return collections;
    }

    public UUID getTargetSqlConnectionId() {
        return targetSqlConnectionId;
    }
}
