package mcp.tools;

/**
 * Arguments for listing databases.
 */
record ListDatabasesArgs(String connectionId, Boolean includeCollectionCounts) {}
