/*
 * Runs the MongoDB server calls behind the MCP tools on an open Connection. find and aggregate
 * return whole result lists, stats and explain wrap the raw replies in the application's own
 * types, and the list calls return index, database and collection entries. Every method is static
 * and keeps no state, and each one resolves its target afresh from the Namespace, so a caller
 * needs only a validated Namespace and a live connection.
 */
package t3.mcp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import com.mongodb.MongoCommandException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.explain.ExplainPlan;

/** The server calls the MCP tools make on a connection. */
public final class McpQueries {

    /** How long a collStats call may take. */
    private static final long STATS_TIMEOUT_MS = 30_000;
    /** The server's error code for a database or collection that does not exist. */
    private static final int NAMESPACE_NOT_FOUND = 26;

    /**
     * Holds only static methods, so no instances are made.
     */
    private McpQueries() {
    }

    /** Runs a find and returns the documents it gives. */
    public static List<Document> find(Connection connection, Namespace ns, SampleQueryBuilder.Query query) {
        // The time limit comes from the query's timeout in seconds, so a slow find is stopped on
        // the server rather than left running.
        FindIterable<Document> find = collection(connection, ns).find(query.filter())
                .maxTime(query.timeout().seconds(), TimeUnit.SECONDS);
        // Sort and projection are optional in a built Query, and null leaves the driver's defaults
        // in place.
        if (query.sort() != null) {
            find.sort(query.sort());
        }
        if (query.projection() != null) {
            find.projection(query.projection());
        }
        // Paging uses zero to mean "not set": Paging(0, 0) applies no skip and no limit, so every
        // matching document comes back.
        if (query.paging().skip() > 0) {
            find.skip(query.paging().skip());
        }
        if (query.paging().limit() > 0) {
            find.limit(query.paging().limit());
        }
        // into() drains the whole cursor into memory, so the limit is the only bound on the size
        // of the list.
        return find.into(new ArrayList<>());
    }

    /** Runs an aggregation pipeline (with a server time limit in seconds) and returns its documents. */
    public static List<Document> aggregate(Connection connection, Namespace ns, List<Document> pipeline, int timeoutSeconds) {
        // The full pipeline output is collected into memory, so any bound on its size must come
        // from the pipeline itself.
        return collection(connection, ns).aggregate(pipeline).maxTime(timeoutSeconds, TimeUnit.SECONDS)
                .into(new ArrayList<>());
    }

    /** The collStats result as a field tree, or null when the server gives none (e.g. no such collection). */
    public static DocumentField stats(Connection connection, Namespace ns) {
        // Only the reply document of the pair is used, and a null document gives a null result
        // rather than an empty tree.
        Pair<Document, Long> stats = connection.getCollectionStats(ns.database(), ns.collection(), STATS_TIMEOUT_MS);
        return stats.getFirst() == null ? null : CommandBuilder.fromDocument(stats.getFirst());
    }

    /**
     * The collection's index documents.
     *
     * @throws IllegalArgumentException when the collection does not exist
     */
    public static List<Document> listIndexes(Connection connection, Namespace ns) {
        // Listing the indexes of a missing namespace fails on the server with the not-found code.
        // That one case becomes an IllegalArgumentException that names the namespace, and any
        // other command error is rethrown unchanged.
        try {
            return collection(connection, ns).listIndexes().into(new ArrayList<>());
        } catch (MongoCommandException e) {
            if (e.getErrorCode() == NAMESPACE_NOT_FOUND) {
                throw new IllegalArgumentException("Collection " + ns + " does not exist");
            }
            throw e;
        }
    }

    /** Explains a find query on the collection. */
    public static ExplainPlan explain(Connection connection, Namespace ns, ExplainBuilder.Query query) {
        Document result = connection.getDatabase(ns.database()).runCommand(query.toCommand(ns.collection()));
        // The server version is passed only when the connection already knows it; otherwise
        // ExplainPlan gets null.
        return ExplainPlan.of(result, connection.isVersionKnown() ? connection.getServerVersion() : null);
    }

    /** The listDatabases entries (name, sizeOnDisk, empty). */
    public static List<Document> listDatabases(Connection connection) {
        return connection.getClient().listDatabases().into(new ArrayList<>());
    }

    /** The listCollections entries (name, type, options) of a database. */
    public static List<Document> listCollections(Connection connection, String database) {
        return connection.getDatabase(database).listCollections().into(new ArrayList<>());
    }

    private static MongoCollection<Document> collection(Connection connection, Namespace ns) {
        return connection.getDatabase(ns.database()).getCollection(ns.collection());
    }
}
