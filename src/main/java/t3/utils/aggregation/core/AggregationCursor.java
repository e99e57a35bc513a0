/*
 * Holds a database, a collection and a copied pipeline, and on each execute call runs them through
 * the given connection with paging stages appended. One cursor can serve any number of pages
 * because each call works on a fresh copy of the stages.
 */
package t3.utils.aggregation.core;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.execution.core.QueryExecutor;

/**
 * An aggregation pipeline on one collection, run page by page: each page appends $skip and $limit to the
 * pipeline.
 */
public class AggregationCursor implements QueryExecutor {

    private final String database;
    private final String collection;
    private final List<Document> pipeline;
    private final AggregationOptions options;

    private AggregationCursor(String database, String collection, List<Document> pipeline, AggregationOptions options) {
        this.database = database;
        this.collection = collection;
        // An unmodifiable copy, so later changes to the caller's list do not alter the pages.
        this.pipeline = List.copyOf(pipeline);
        this.options = options == null ? AggregationOptions.builder().build() : options;
    }

    public static AggregationCursor create(String database, String collection, List<Document> pipeline, AggregationOptions options) {
        return new AggregationCursor(database, collection, pipeline, options);
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public List<Document> getPipeline() {
        return pipeline;
    }

    @Override
    public String getNamespace() {
        return database + "." + collection;
    }

    @Override
    public List<Document> execute(Connection connection, int offset, int limit) {
        // A working copy, so paging stages never build up in the stored pipeline.
        List<Document> stages = new ArrayList<>(pipeline);
        // A zero or negative offset adds no $skip, and a zero or negative limit adds no $limit,
        // which returns all remaining results. Example: offset 50 and limit 25 append $skip 50
        // then $limit 25, which returns results 51 to 75.
        if (offset > 0) {
            stages.add(new Document("$skip", offset));
        }
        if (limit > 0) {
            stages.add(new Document("$limit", limit));
        }
        List<Document> documents = new ArrayList<>();
        // Every result is drained into the list, so the whole page is in memory when execute
        // returns.
        options.applyTo(connection.getDatabase(database).getCollection(collection).aggregate(stages)).into(documents);
        return documents;
    }

    @Override
    public String toString() {
        // Shows the stored pipeline only; the paging stages added by execute do not appear.
        return "db.getCollection(\"" + collection + "\").aggregate(" + pipeline.stream().map(Document::toJson).toList() + ")";
    }
}
