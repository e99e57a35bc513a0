package mcp.tools;

import java.util.List;
import java.util.Map;

/**
 * The described indexes of one collection, ready to be written as the tool's answer.
 */
record IndexListing(String database, String collection, List<Map<String, Object>> indexes, int count) {
}
