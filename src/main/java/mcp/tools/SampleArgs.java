package mcp.tools;

/**
 * Arguments for document sampling tool.
 */
record SampleArgs(String connectionId, String database, String collection, Integer sampleSize) {}
