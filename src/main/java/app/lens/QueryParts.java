/*
 * Record for a copy's query parts; EMPTY is the shared instance with both parts null.
 */
package app.lens;

/**
 * The query and projection of a copy as the task server's JSON; null when the copy has none.
 */
record QueryParts(String query, String projection)
{
    static final QueryParts EMPTY = new QueryParts(null, null);
}
