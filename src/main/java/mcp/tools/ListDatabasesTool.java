/*
 * Answers the list-databases tool. For each database that listDatabases returns, it builds an
 * ordered map with the name, the size on disk (raw and formatted) and the empty flag, plus the
 * collection count when includeCollectionCounts is true. It then writes a map of connectionId,
 * databases and count as JSON.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.mcp.util.McpHelpers;
import t3.mcp.util.McpJson;
import t3.mcp.util.McpQueries;

/**
 * MCP tool that lists the databases of a connection, with their sizes and optionally their collection counts.
 */
public class ListDatabasesTool {

    private final ConnectionManager connections;

    public ListDatabasesTool(ConnectionManager connections) {
        this.connections = connections;
    }

    String listDatabases(ListDatabasesArgs args) throws JsonProcessingException {
        Connection connection = McpHelpers.findConnection(connections, args.connectionId());
        boolean withCounts = Boolean.TRUE.equals(args.includeCollectionCounts());
        List<Map<String, Object>> databases = new ArrayList<>();
        for (Document db : McpQueries.listDatabases(connection)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            String name = db.getString("name");
            entry.put("name", name);
            // A missing or non-numeric sizeOnDisk counts as 0 bytes.
            long size = db.get("sizeOnDisk") instanceof Number n ? n.longValue() : 0L;
            entry.put("sizeOnDisk", size);
            entry.put("sizeOnDiskFormatted", McpHelpers.formatBytes(size));
            // A missing empty flag is reported as false.
            entry.put("empty", Boolean.TRUE.equals(db.getBoolean("empty")));
            if (withCounts) {
                // Each count runs one more listCollections query, so this option adds one query
                // per database.
                entry.put("collectionCount", McpQueries.listCollections(connection, name).size());
            }
            databases.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("connectionId", args.connectionId());
        result.put("databases", databases);
        result.put("count", databases.size());
        return McpJson.writer().writeValueAsString(result);
    }
}
