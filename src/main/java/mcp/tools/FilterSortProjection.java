package mcp.tools;

/**
 * Query parameters (filter, sort, projection) for MCP tool invocations.
 */
record FilterSortProjection(String filter, String sort, String projection) {}
