/*
 * Static helpers the MCP tools share: they resolve a connection id to an open connection, parse
 * JSON arguments into documents, read numbers out of collStats fields and format byte sizes.
 * Failures are thrown as IllegalArgumentException with a message written for the client, such as a
 * hint to call list-connections.
 */
package t3.mcp.util;

import java.util.UUID;

import org.bson.Document;
import org.bson.json.JsonParseException;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;

/** Argument checks and small conversions shared by the MCP tools. */
public final class McpHelpers {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private McpHelpers() {
    }

    /**
     * The open connection with the given id.
     *
     * @throws IllegalArgumentException when the id is blank, malformed or names no open connection
     */
    public static Connection findConnection(ConnectionManager connections, String connectionId) {
        if (connectionId == null || connectionId.isBlank()) {
            throw new IllegalArgumentException("connectionId is required");
        }
        UUID id;
        try {
            // Surrounding spaces are trimmed before parsing, but the untrimmed text appears in the
            // messages.
            id = UUID.fromString(connectionId.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid connectionId '" + connectionId + "': not a UUID");
        }
        // A linear search over the open connections, compared as UUIDs rather than text, so the
        // case of the hex digits does not matter.
        return connections.listConnections().stream()
                .filter(c -> id.equals(c.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No open connection with id " + connectionId
                        + ". Use list-connections to see the open connections."));
    }

    /**
     * Parses a JSON (or MongoDB Extended JSON) object; null or blank gives an empty document.
     *
     * @throws IllegalArgumentException naming the parameter when the text is not a JSON object
     */
    public static Document parseDocument(String json, String paramName) {
        if (json == null || json.isBlank()) {
            return new Document();
        }
        try {
            // Parser failures of any of these kinds become one IllegalArgumentException naming the
            // parameter, e.g. "Invalid filter: not a JSON object (...)".
            return Document.parse(json);
        } catch (JsonParseException | org.bson.BsonInvalidOperationException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid " + paramName + ": not a JSON object (" + e.getMessage() + ")");
        }
    }

    /** A numeric statistic of a collStats result as a long; 0 when absent or not a number. */
    public static long getStat(DocumentField stats, String name) {
        FieldNode node = stats == null ? null : stats.getChild(name);
        return node != null && node.getValue() instanceof Number number ? number.longValue() : 0L;
    }

    /** A byte count in the largest binary unit that keeps it at 1 or more, e.g. 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        // Values under 1024, including negatives, are printed as whole bytes.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // 1536 gives 1.5 KB; the loop stops at PB, so larger values show as thousands of PB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT fixes the decimal point; rounding can show "1024.0 KB", e.g. for 1048575
        // bytes, which is just under 1024 KB.
        return String.format(java.util.Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
