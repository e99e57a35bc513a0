/*
 * Wraps the connection a target is chosen from. It also supplies the singular and plural words
 * used in query labels.
 */
package t3.eldanex.gui.model;

import app.utils.QueryTypeLabels;
import app.utils.connman.Connection;

/**
 * The connection a query target is picked from: the target dialog opens its tree on it.
 */
public class ResourceModel {

    private final Connection connection;

    public ResourceModel(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The words for queries in labels ("query", "queries"). */
    public static QueryTypeLabels displayName() {
        // A new label object is built on every call.
        return new QueryTypeLabels("query", "queries");
    }
}
