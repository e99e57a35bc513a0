package mcp.tools;

/**
 * Arguments naming a connection and a database, with an optional stats flag.
 */
record CollectionStatsArgs(String connectionId, String database, Boolean includeStats) {}
