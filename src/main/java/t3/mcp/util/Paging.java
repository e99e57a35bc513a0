/*
 * Holds a skip and a limit, both checked to be zero or more; McpQueries.find treats zero as "not
 * applied".
 */
package t3.mcp.util;

/** How many documents a query skips and returns at most. */
public record Paging(int skip, int limit) {
    public Paging {
        if (skip < 0) {
            throw new IllegalArgumentException("skip must not be negative");
        }
        if (limit < 0) {
            throw new IllegalArgumentException("limit must not be negative");
        }
    }
}
