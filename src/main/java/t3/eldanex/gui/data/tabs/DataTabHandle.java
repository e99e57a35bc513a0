package t3.eldanex.gui.data.tabs;

import com.mongodb.client.model.Collation;

/**
 * A collection tab as seen by code that opens one and hands it a query to run.
 */
public interface DataTabHandle {

    /**
     * Puts the query into the tab's query fields and runs it.
     *
     * @param query filter JSON
     * @param projection projection JSON
     * @param sort sort JSON
     * @param collation null for the collection's default
     */
    void setQuery(String query, String projection, String sort, int skip, int limit, boolean allowDiskUse, Collation collation);
}
