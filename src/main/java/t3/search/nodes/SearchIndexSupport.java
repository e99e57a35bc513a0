/*
 * Classifies a connection-tree node as a search index node by its runtime type alone.
 */
package t3.search.nodes;

import app.searchindex.SearchIndexCollection;
import app.searchindex.SearchIndexItem;

/**
 * Tells the search index nodes of the connection tree (a collection's "Search Indexes" folder and its indexes)
 * from the other nodes.
 */
public final class SearchIndexSupport {

    private SearchIndexSupport() {
    }

    public static boolean isSearchIndexNode(Object node) {
        // A null node is never a search index node, because instanceof is false for null.
        return node instanceof SearchIndexCollection || node instanceof SearchIndexItem;
    }
}
