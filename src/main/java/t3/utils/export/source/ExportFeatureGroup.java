package t3.utils.export.source;

import java.util.UUID;

/**
 * A source that reads one collection of one connection (the whole collection, or the documents of
 * a find query on it).
 */
public interface ExportFeatureGroup extends ExportSource {

    /** The id of the connection; null while none is chosen. */
    UUID getConnectionId();

    String getDatabase();

    String getCollection();

    /** One collection (or the documents of a query on it) is a single table. */
    @Override
    default boolean isSingleTable() {
        return true;
    }
}
