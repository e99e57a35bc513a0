/*
 * Answers the list-collections tool. It resolves the connection, lists the database's collections,
 * sorts them by name and builds one ordered map per collection holding the name and a kind derived
 * from the type and options. When includeStats is true, the map also holds count, sizes and index
 * count. The result map with database, collections and count is written as JSON. A missing
 * database raises IllegalArgumentException, which the registry returns as an error result.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import app.utils.document.DocumentField;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;
import t3.mcp.util.Namespace;
import t3.utils.connman.mongodb.CollectionType;

/**
 * MCP tool that lists the collections of a database with their kind (collection, view, time series, clustered) and,
 * when asked, their document count and sizes.
 */
public class ListCollectionsTool {

    private final ConnectionManager connections;

    public ListCollectionsTool(ConnectionManager connections) {
        this.connections = connections;
    }

    String listCollections(CollectionStatsArgs args) throws JsonProcessingException {
        Connection connection = McpHelpers.findConnection(connections, args.connectionId());
        // A null or blank database is rejected before any collection is listed.
        if (args.database() == null || args.database().isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        // Only an explicit true turns statistics on. Null and false both skip them.
        boolean withStats = Boolean.TRUE.equals(args.includeStats());
        List<Document> infos = new ArrayList<>(McpQueries.listCollections(connection, args.database()));
        // String.valueOf lets entries without a name still be compared; they sort as "null".
        infos.sort(Comparator.comparing(d -> String.valueOf(d.get("name"))));
        List<Map<String, Object>> collections = new ArrayList<>();
        for (Document info : infos) {
            String name = info.getString("name");
            CollectionType type = typeOf(info);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", name);
            entry.put("type", describe(type));
            // Views hold no data of their own, so they have no statistics.
            if (withStats && type != CollectionType.VIEW) {
                DocumentField stats = McpQueries.stats(connection, new Namespace(args.database(), name));
                // A null stats result leaves the entry with only name and type.
                if (stats != null) {
                    // The size is read once and reported twice, raw and formatted.
                    long size = McpHelpers.getStat(stats, "size");
                    entry.put("count", McpHelpers.getStat(stats, "count"));
                    entry.put("size", size);
                    entry.put("sizeFormatted", McpHelpers.formatBytes(size));
                    entry.put("nindexes", McpHelpers.getStat(stats, "nindexes"));
                }
            }
            collections.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("database", args.database());
        result.put("collections", collections);
        result.put("count", collections.size());
        return McpJson.writer().writeValueAsString(result);
    }

    /**
     * Takes the kind from a listCollections entry. "view" and "timeseries" map directly. A missing
     * or "collection" type becomes CLUSTERED_COLLECTION when the options hold a clusteredIndex
     * key, and COLLECTION otherwise. Any other type is OTHER. For example, type collection with
     * options {clusteredIndex: ...} gives CLUSTERED_COLLECTION.
     */
    private static CollectionType typeOf(Document info) {
        String type = info.getString("type");
        Document options = info.get("options", Document.class);
        if ("view".equals(type)) {
            return CollectionType.VIEW;
        }
        if ("timeseries".equals(type)) {
            return CollectionType.TIMESERIES;
        }
        if (type == null || "collection".equals(type)) {
            return options != null && options.containsKey("clusteredIndex")
                    ? CollectionType.CLUSTERED_COLLECTION : CollectionType.COLLECTION;
        }
        return CollectionType.OTHER;
    }

    /**
     * The switch has no default, so a new CollectionType constant stops this compiling until it is
     * given a text.
     */
    private static String describe(CollectionType type) {
        return switch (type) {
            case COLLECTION -> "collection";
            case CLUSTERED_COLLECTION -> "clustered collection";
            case TIMESERIES -> "time series";
            case VIEW -> "view";
            case OTHER -> "other";
        };
    }
}
