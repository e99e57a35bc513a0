/*
 * An immutable target choice: a catalog, a schema and a connection id, fixed in the constructor
 * and only read afterwards. None of the three is checked, so any of them may be null.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

/**
 * Points a masking unit at another target: a database (catalog), a collection (schema) and the
 * connection they live on.
 */
public class TargetChangeCommand {

    private final String catalog;
    private final String schema;
    private final UUID connectionId;

    public TargetChangeCommand(String catalog, String schema, UUID connectionId) {
        this.catalog = catalog;
        this.schema = schema;
        this.connectionId = connectionId;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public UUID getConnectionId() {
        return connectionId;
    }
}
