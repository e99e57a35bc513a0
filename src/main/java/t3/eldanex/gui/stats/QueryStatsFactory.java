/*
 * Builds the database statistics tab: a StatsTab whose reader runs dbStats on the database set on
 * the tab and returns that one answer, shown as field rows.
 */
package t3.eldanex.gui.stats;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;

/** Makes the statistics tab of a database: the answer of dbStats for the database set on it. */
public final class QueryStatsFactory {

    /**
     * Only static factory access; no instances.
     */
    private QueryStatsFactory() {
    }

    public static StatsTab create(Composite parent, AppWindow appWindow, Connection connection) {
        return new StatsTab(parent, connection, (conn, database, collection) ->
                List.of(conn.getDatabase(database).runCommand(new Document("dbStats", 1))));
    }
}
