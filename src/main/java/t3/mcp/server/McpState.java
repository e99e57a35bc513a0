/*
 * States McpService moves through; ERROR follows a failed start and is left by stop or start.
 */
package t3.mcp.server;

/** Lifecycle of the local MCP server. */
public enum McpState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
    ERROR
}
