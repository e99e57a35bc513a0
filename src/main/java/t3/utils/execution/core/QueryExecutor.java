package t3.utils.execution.core;

import java.util.List;

import org.bson.Document;

import app.utils.connman.Connection;

/**
 * A read that can be run page by page on a connection (a find or an aggregation of a documents table).
 */
public interface QueryExecutor {

    /**
     * Runs the read and returns its documents from offset on, at most limit of them (all with a limit of 0 or
     * less).
     */
    List<Document> execute(Connection connection, int offset, int limit);

    /** "database.collection" of the read. */
    String getNamespace();
}
