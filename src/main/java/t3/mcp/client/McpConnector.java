package t3.mcp.client;

/** SKELETON */
public class McpConnector {
}
