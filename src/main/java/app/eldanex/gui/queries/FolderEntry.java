/*
 * A folder entry exposes only an id and a name, and implementers supply both.
 */
package app.eldanex.gui.queries;

import java.util.UUID;

/**
 * Marks query-manager entries that are folders (they hold saved queries and other folders).
 */
public interface FolderEntry {

    UUID getId();

    String getName();
}
