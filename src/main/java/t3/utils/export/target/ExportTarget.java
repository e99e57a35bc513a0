/*
 * Read-only view of a copy target, with getters only, implemented by ExportCollectionTarget.
 */
package t3.utils.export.target;

import java.util.UUID;

/**
 * A collection a copy writes to: its connection, database and name (any may be null while not
 * chosen).
 */
public interface ExportTarget {

    UUID getConnectionId();

    String getDatabase();

    String getCollection();
}
