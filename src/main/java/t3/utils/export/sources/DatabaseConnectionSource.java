/*
 * A value object for a database on a saved connection, identified by connection id and database
 * name. Its names and validity are looked up in SavedConnections on every call. toMap writes the
 * form that OptionsPanelBase.create reads back.
 */
package t3.utils.export.sources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One database of a saved connection.
 */
public class DatabaseConnectionSource implements OptionsPanelBase {

    private final UUID connectionId;
    private final String database;

    public DatabaseConnectionSource(UUID connectionId, String database) {
        this.connectionId = connectionId;
        this.database = database;
    }

    @Override
    public UUID getId() {
        return connectionId;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.DATABASE;
    }

    @Override
    public boolean isValid() {
        // Valid only while the connection is still saved and a non-blank database name is set.
        return SavedConnections.find(connectionId) != null && database != null && !database.isBlank();
    }

    @Override
    public String getServerName() {
        // Shows a not-found text instead of null when the connection is gone.
        return SavedConnections.name(connectionId);
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    @Override
    public Map toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType().name());
        // Stored as text; create accepts either this string or a UUID.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the server name, so renaming the connection doesn't change it.
        return o instanceof DatabaseConnectionSource other && Objects.equals(other.connectionId, connectionId)
                && Objects.equals(other.database, database);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, database);
    }

    @Override
    public String toString() {
        return getServerName() + " > " + database;
    }
}
