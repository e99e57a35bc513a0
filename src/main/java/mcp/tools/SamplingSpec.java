package mcp.tools;

/**
 * Document sampling parameters for MCP tool invocations.
 */
record SamplingSpec(String connectionId, String database, String collection, Integer sampleSize, String sampleMethod) {}
