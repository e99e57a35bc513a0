/*
 * Holds a profiler tab's settings as a map for saving and restoring, tagged with type
 * QueryProfilerTab at version 1. putSelector records the server selector's connection id and
 * database under selector.* keys.
 */
package t3.eldanex.gui.profiler;

import java.util.Map;

import app.utils.connman.Connection;
import t3.eldanex.gui.selector.ServerSelector;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a query profiler tab: the profiled database, the chosen grouping and combo
 * indexes, and the server selector's choice.
 */
public class TabState extends TabDescriptorBase {

    public TabState() {
        super();
    }

    public TabState(Map<?, ?> map) {
        super(map);
    }

    @Override
    public String getType() {
        return "QueryProfilerTab";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Saves the connection and database chosen in the server selector.
     */
    public void putSelector(ServerSelector selector) {
        Connection connection = selector.getConnection();
        // A missing connection or id is stored as null rather than failing; the id is kept in its
        // string form.
        put("selector.connectionId", connection == null || connection.getId() == null ? null : connection.getId().toString());
        put("selector.database", selector.getDatabase());
    }
}
