/*
 * Creates a stats tab whose row supplier lists the database's collections and runs collStats on
 * each. The chosen figures are copied into one flat document per collection.
 */
package t3.eldanex.gui.stats;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;

/**
 * Builds the "All Stats" tab of a database: one row per collection with its collStats figures
 * (documents, sizes, indexes).
 */
public final class AllStatsFactory {

    private AllStatsFactory() {
    }

    public static StatsTab create(Composite parent, AppWindow appWindow, Connection connection) {
        // The lambda ignores its collection argument, so every load gathers all collections of the
        // database.
        return new StatsTab(parent, connection, (conn, database, collection) -> collectionStats(conn, database));
    }

    /** collStats of every collection of the database; collections the server refuses are skipped. */
    static List<Document> collectionStats(Connection connection, String database) {
        List<Document> rows = new ArrayList<>();
        for (String name : connection.listCollections(database, false, false)) {
            try {
                Document stats = connection.getDatabase(database).runCommand(new Document("collStats", name));
                // Missing fields end up as null values, so every row has the same seven keys.
                rows.add(new Document("collection", name)
                        .append("count", stats.get("count"))
                        .append("size", stats.get("size"))
                        .append("avgObjSize", stats.get("avgObjSize"))
                        .append("storageSize", stats.get("storageSize"))
                        .append("nindexes", stats.get("nindexes"))
                        .append("totalIndexSize", stats.get("totalIndexSize")));
            } catch (RuntimeException e) {
                // A failing collection is only logged at debug level and left out, so one refused
                // collection doesn't empty the whole table.
                Logger.debug(e, "collStats failed for {}.{}", database, name);
            }
        }
        return rows;
    }
}
