/*
 * Turns a collection's stored statistics into a JSON report. getCollectionStats looks up the
 * connection and rejects a blank database or collection name. It then fetches the stats tree
 * through McpQueries and throws IllegalStateException when none comes back. buildStats fills one
 * insertion-ordered map in a fixed key order: namespace, count, four size figures each paired with
 * a formatted form, then the index count and per-index sizes. The map is serialized with the
 * shared McpJson writer.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.utils.connman.ConnectionManager;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;
import t3.mcp.util.Namespace;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;

/**
 * MCP tool for retrieving statistics for a collection.
 *
 * <p>Provides collection statistics including document count, sizes,
 * and index information.</p>
 */
public class CollectionStatsTool {

    /**
     * Source of connections, looked up by id on every call; the tool keeps no connection of its
     * own.
     */
    private final ConnectionManager connections;

    /**
     * Creates a new CollectionStatsTool with the given connection manager.
     *
     * @param connections the connection manager for MongoDB connections
     */
    public CollectionStatsTool(ConnectionManager connections) {
        this.connections = connections;
    }

    /**
     * Returns the statistics of the collection named by the arguments.
     *
     * @param args the validated collection stats arguments
     * @return JSON string containing collection statistics
     * @throws JsonProcessingException if there's an error serializing the result to JSON
     */
    String getCollectionStats(StatsArgs args) throws JsonProcessingException {
        // The connection lookup runs before the name checks, so a lookup failure is reported ahead
        // of a blank database or collection.
        Connection connection = McpHelpers.findConnection(connections, args.connectionId());
        requireDatabaseAndCollection(args.database(), args.collection());

        Namespace ns = new Namespace(args.database(), args.collection());
        DocumentField stats = McpQueries.stats(connection, ns);
        // A null stats tree stops the call with a message naming the namespace, e.g. database
        // "shop" and collection "orders" give "shop.orders".
        if (stats == null) {
            throw new IllegalStateException(
                    "Collection statistics are not available for "
                    + args.database() + "." + args.collection()
                    + ". The collection may not exist or statistics have not been loaded yet."
            );
        }
        Map<String, Object> result = buildStats(ns, stats);
        return McpJson.writer().writeValueAsString(result);
    }
    /**
     * Null, empty and whitespace-only names such as "  " are rejected with
     * IllegalArgumentException, and database is checked before collection.
     */
    private void requireDatabaseAndCollection(String database, String collection) {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so the JSON keys come out in the order the helpers
     * put them.
     */
    private Map<String, Object> buildStats(Namespace ns, DocumentField stats) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ns", ns.database() + "." + ns.collection());
        result.put("count", McpHelpers.getStat(stats, "count"));
        putSizeStats(stats, result);
        putIndexStats(stats, result);
        return result;
    }
    private void putSizeStats(DocumentField stats, Map<String, Object> sink) {
        // Each size figure is read once as a long and written twice: the raw byte count under its
        // own key, and McpHelpers.formatBytes of that same value under the key plus "Formatted".
        // This way size and sizeFormatted can never disagree.
        long size = McpHelpers.getStat(stats, "size");
        sink.put("size", size);
        sink.put("sizeFormatted", McpHelpers.formatBytes(size));

        long avgObjSize = McpHelpers.getStat(stats, "avgObjSize");
        sink.put("avgObjSize", avgObjSize);
        sink.put("avgObjSizeFormatted", McpHelpers.formatBytes(avgObjSize));

        long storageSize = McpHelpers.getStat(stats, "storageSize");
        sink.put("storageSize", storageSize);
        sink.put("storageSizeFormatted", McpHelpers.formatBytes(storageSize));

        long totalIndexSize = McpHelpers.getStat(stats, "totalIndexSize");
        sink.put("totalIndexSize", totalIndexSize);
        sink.put("totalIndexSizeFormatted", McpHelpers.formatBytes(totalIndexSize));
    }
    private void putIndexStats(DocumentField stats, Map<String, Object> sink) {
        // nindexes is taken from the stats as reported, not counted from indexSizes, so the two
        // can differ when buildIndexSizes skips entries.
        sink.put("nindexes", McpHelpers.getStat(stats, "nindexes"));
        sink.put("indexSizes", buildIndexSizes(stats));
    }
    private Map<String, Object> buildIndexSizes(DocumentField stats) {
        Map<String, Object> map = new LinkedHashMap<>();
        FieldNode indexSizes = stats.getChild("indexSizes");
        // An absent indexSizes child, or one whose value is not a List, yields an empty map rather
        // than an error, so the report still carries an indexSizes key.
        if (indexSizes == null || !(indexSizes.getValue() instanceof List<?> list)) {
            return map;
        }
        // Entries that are not FieldNodes, or whose value is not a Number, are skipped silently.
        // Any Number is narrowed with longValue, so 8192.0 becomes 8192. A name seen twice keeps
        // the later entry, and list order is preserved in the output.
        for (Object entry : list) {
            if (!(entry instanceof FieldNode child)) {
                continue;
            }
            if (!(child.getValue() instanceof Number number)) {
                continue;
            }
            long bytes = number.longValue();
            Map<String, Object> indexEntry = new LinkedHashMap<>();
            indexEntry.put("bytes", bytes);
            indexEntry.put("formatted", McpHelpers.formatBytes(bytes));
            map.put(child.getName(), indexEntry);
        }
        return map;
    }
}
