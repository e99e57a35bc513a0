/*
 * A whole-server connection source built on ResultsPanel2, whose connection id serves as its id.
 * It has no database. It checks its validity and name through SavedConnections and writes only the
 * type and the connection id to its map.
 */
package t3.utils.export.sources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import t3.utils.export.source.ResultsPanel2;

/**
 * A whole saved connection (its default database).
 */
public class ServerConnectionSource extends ResultsPanel2 implements OptionsPanelBase {

    public ServerConnectionSource(UUID connectionId) {
        super(connectionId);
    }

    @Override
    public UUID getId() {
        return getConnectionId();
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.SERVER;
    }

    @Override
    public boolean isValid() {
        return SavedConnections.find(getConnectionId()) != null;
    }

    @Override
    public String getServerName() {
        return SavedConnections.name(getConnectionId());
    }

    @Override
    public String getDatabaseName() {
        // Always null, which getStyledText treats as having no database part.
        return null;
    }

    @Override
    public Map toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType().name());
        map.put("connectionId", getConnectionId() == null ? null : getConnectionId().toString());
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by connection id only; a DatabaseConnectionSource on the same connection is
        // never equal to it.
        return o instanceof ServerConnectionSource other && Objects.equals(other.getConnectionId(), getConnectionId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getConnectionId());
    }

    @Override
    public String toString() {
        // The same text as the styled label, since there is no database part.
        return getServerName();
    }
}
