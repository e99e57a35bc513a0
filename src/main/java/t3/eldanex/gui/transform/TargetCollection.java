/*
 * An immutable value naming a write target by connection id, database and collection, with
 * equality over all three and a Map form for saving. toMap and fromMap use the keys connectionId,
 * database and collection, so a map written by one reads back as an equal object.
 */
package t3.eldanex.gui.transform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A collection documents are written to: the connection (by id), the database (catalog) and the collection
 * (schema).
 */
public class TargetCollection {

    private final UUID connectionId;
    private final String catalog;
    private final String schema;

    public TargetCollection(UUID connectionId, String catalog, String schema) {
        this.connectionId = connectionId;
        this.catalog = catalog;
        this.schema = schema;
    }

    public static TargetCollection of(UUID connectionId, String catalog, String schema) {
        return new TargetCollection(connectionId, catalog, schema);
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    /** The database. */
    public String getCatalog() {
        return catalog;
    }

    /** The collection. */
    public String getSchema() {
        return schema;
    }

    /** The collection's name. */
    public String getName() {
        // Same value as getSchema.
        return schema;
    }

    /** "database.collection". */
    public String getDisplayName() {
        // For example, catalog shop and schema orders give shop.orders; a null part prints as
        // null.
        return catalog + "." + schema;
    }

    public TargetCollection copy() {
        return new TargetCollection(connectionId, catalog, schema);
    }

    public Map toMap() {
        Map map = new HashMap();
        // Stored as a string; a null id stays null.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", catalog);
        map.put("collection", schema);
        return map;
    }

    public static TargetCollection fromMap(Map map) {
        Object id = map.get("connectionId");
        // UUID.fromString throws IllegalArgumentException for a malformed id, and a database or
        // collection value that is not a String fails the cast.
        return new TargetCollection(id == null ? null : UUID.fromString(id.toString()), (String) map.get("database"),
                (String) map.get("collection"));
    }

    @Override
    public boolean equals(Object other) {
        // Every part is compared null-safely, so two targets with null ids are equal when their
        // database and collection match.
        return other instanceof TargetCollection that && Objects.equals(connectionId, that.connectionId)
                && Objects.equals(catalog, that.catalog) && Objects.equals(schema, that.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, catalog, schema);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
