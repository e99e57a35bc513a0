/*
 * Describes where something runs: a saved connection, optionally narrowed to one database, with a
 * type, a validity check, display names and a map form. getStyledText builds the displayed label
 * from getServerName and getDatabaseName.
 */
package t3.utils.export.sources;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

/**
 * A saved connection, or one of its databases, picked as the place something runs on (e.g. an
 * IntelliShell script unit). It is stored as a map with its {@link ConnectionType} under "type".
 */
public interface ConnectionSource {

    /** The id of the saved connection. */
    UUID getId();

    ConnectionType getType();

    /** True while the saved connection still exists. */
    boolean isValid();

    /** The connection's name. */
    String getServerName();

    /** The database, or null for a whole server. */
    String getDatabaseName();

    /** The collection, or null. */
    default String getCollectionName() {
        return null;
    }

    /** The colour name the database part is shown in, or null for the default. */
    default String getDatabaseColor() {
        return null;
    }

    default String getCollectionColor() {
        return null;
    }

    /** "connection > database" with the database set apart. */
    default StyledString getStyledText() {
        // A null server name shows as empty text.
        StyledString text = new StyledString(getServerName() == null ? "" : getServerName());
        // A blank database name is left out; for example, server "local" with database "" shows
        // just "local".
        if (getDatabaseName() != null && !getDatabaseName().isBlank()) {
            text.append(" > ").append(getDatabaseName(), StyledString.DECORATIONS_STYLER);
        }
        return text;
    }

    /**
     * A raw map for storage; the implementations put the type name under "type".
     */
    Map toMap();
}
