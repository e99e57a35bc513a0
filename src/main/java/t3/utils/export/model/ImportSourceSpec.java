/*
 * Immutable connection id, database and collection of an import source, with a map form that
 * stores the connection id as a string.
 */
package t3.utils.export.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The collection an import item reads from.
 */
public class ImportSourceSpec {

    private final UUID connectionId;
    private final String database;
    private final String collection;

    /**
     * Private; instances come from create or fromMap.
     */
    private ImportSourceSpec(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    public static ImportSourceSpec create(UUID connectionId, String database, String collection) {
        return new ImportSourceSpec(connectionId, database, collection);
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

    Map toMap() {
        Map map = new HashMap();
        // A null id is stored as null rather than as a string.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        return map;
    }

    static ImportSourceSpec fromMap(Map map) {
        Object id = map.get("connectionId");
        // The id is read back from its string form, so a stored value that is not a UUID makes
        // this throw; database and collection must be strings or null.
        return create(id == null ? null : UUID.fromString(id.toString()), (String) map.get("database"),
                (String) map.get("collection"));
    }

    @Override
    public String toString() {
        // Null parts print as "null", for example "null.null" for an empty spec.
        return database + "." + collection;
    }
}
