package mcp.tools;

/**
 * Arguments for query explain tool.
 */
record ExplainArgs(String connectionId, String database, String collection, String filter, String sort, String projection) {}
