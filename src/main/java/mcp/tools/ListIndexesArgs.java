package mcp.tools;

/**
 * Arguments for listing indexes.
 */
record ListIndexesArgs(String connectionId, String database, String collection) {}
