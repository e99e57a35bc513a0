/*
 * Lists every connection held by the connection manager as JSON. An empty pool yields an empty
 * list, a count of 0 and a message. Otherwise each connection becomes a map of id, display name,
 * connected flag and server address, with count equal to the pool size.
 */
package mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import app.utils.connman.ConnectionManager;
import t3.mcp.util.McpJson;
import app.utils.connman.Connection;

/**
 * MCP tool that lists all available MongoDB connections.
 */
public class ListConnectionsTool {

    private final ConnectionManager connections;

    public ListConnectionsTool(ConnectionManager connections) {
        this.connections = connections;
    }

    String execute() throws JsonProcessingException {
        List<Connection> pool = connections.listConnections();
        if (pool.isEmpty()) {
            return McpJson.writer().writeValueAsString(
                    Map.of(
                            "connections", List.of(),
                            "count", 0,
                            "message", "No MongoDB connections available. Please create a connection in Nimbus Workbench first."
                    )
            );
        }

        List<Map<String, Object>> connectionsList = pool.stream()
                .<Map<String, Object>>map(connection -> Map.of(
                        "connectionId", connection.getId().toString(),
                        "name", connection.getDisplayName(),
                        "isConnected", connection.isConnected(),
                        "serverAddress", connection.getAddress()
                ))
                .toList();
        return McpJson.writer().writeValueAsString(
                Map.of("connections", connectionsList, "count", pool.size())
        );
    }
}
