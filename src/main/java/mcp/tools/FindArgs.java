/*
 * Arguments of the find tool. The compact constructor replaces a null query or paging with an
 * all-null instance, so handlers always get both groups.
 */
package mcp.tools;

/**
 * Arguments of the find tool: where to look, the query (filter, sort, projection as JSON) and the paging.
 */
record FindArgs(String connectionId, String database, String collection, FilterSortProjection query, PagingArgs paging) {
    FindArgs {
        query = query != null ? query : new FilterSortProjection(null, null, null);
        paging = paging != null ? paging : new PagingArgs(null, null);
    }
}
