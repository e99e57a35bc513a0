/*
 * Static map from a target collection key to its copy job and progress reporter. register replaces
 * any earlier entry for the same collection, find returns null when there is none, and remove
 * drops the entry.
 */
package app.eldanex.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.util.Pair;

import app.utils.connman.Connection;
import t3.eldanex.gui.progress.PhaseReporter;

/**
 * Running copies by target collection, with the reporter that shows their progress, so a later
 * copy into the same collection (indexes after documents) reports to the same entry.
 */
final class CopyJobRegistry {

    /**
     * A concurrent map, so the static methods may be called from several threads without extra
     * locking.
     */
    private static final Map<String, Pair<Object, PhaseReporter>> JOBS = new ConcurrentHashMap<>();

    private CopyJobRegistry() {
    }

    static void register(Connection connection, String database, String collection, Object job, PhaseReporter reporter) {
        JOBS.put(key(connection, database, collection), new Pair<>(job, reporter));
    }

    static void remove(Connection connection, String database, String collection) {
        JOBS.remove(key(connection, database, collection));
    }

    /** The job and reporter for the target collection, or null when no copy into it is known. */
    static Pair<Object, PhaseReporter> find(Connection connection, String database, String collection) {
        return JOBS.get(key(connection, database, collection));
    }

    private static String key(Connection connection, String database, String collection) {
        // Example: connection id 42, database shop and collection orders give 42/shop/orders; a
        // null connection gives /shop/orders.
        return (connection == null ? "" : String.valueOf(connection.getId())) + "/" + database + "/" + collection;
    }
}
