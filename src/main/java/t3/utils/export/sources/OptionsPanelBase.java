/*
 * Adds a factory that rebuilds a connection source from the map its toMap wrote.
 */
package t3.utils.export.sources;

import java.util.Map;
import java.util.UUID;

/**
 * A connection source that can be rebuilt from its map form.
 */
public interface OptionsPanelBase extends ConnectionSource {

    /**
     * The source of the type stored in the map (connection id under "connectionId", database under
     * "database").
     */
    static OptionsPanelBase create(ConnectionType type, Map map) {
        Object id = map.get("connectionId");
        // Accepts a UUID object or its text; null stays null, and malformed text makes
        // UUID.fromString throw.
        UUID connectionId = id instanceof UUID u ? u : id == null ? null : UUID.fromString(String.valueOf(id));
        if (type == ConnectionType.DATABASE) {
            return new DatabaseConnectionSource(connectionId, (String) map.get("database"));
        }
        // Every type other than DATABASE, including null, gives a server source.
        return new ServerConnectionSource(connectionId);
    }
}
