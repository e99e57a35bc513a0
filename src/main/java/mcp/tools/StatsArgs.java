package mcp.tools;

/**
 * Arguments of the collection statistics tool.
 */
record StatsArgs(String connectionId, String database, String collection) {
}
