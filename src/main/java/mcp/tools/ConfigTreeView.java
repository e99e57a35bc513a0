package mcp.tools;

import java.util.List;
import java.util.Map;

/**
 * One page of found documents as JSON maps, with the limit used, the requested skip (null when
 * none was given) and how many documents were truncated.
 */
record ConfigTreeView(List<Map<String, Object>> documents, int limit, Integer skip, int truncatedCount) {
}
