/*
 * Wraps a list of pipeline stages for one collection and exposes it three ways: as an aggregate
 * command document, as a live cursor, and as shell text. The filter, sort and projection accessors
 * look inside the stages rather than keeping separate state, so they always agree with the
 * pipeline that runs.
 */
package t3.utils.execution.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.mongodb.client.MongoCursor;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import app.utils.connman.Connection;
import t3.utils.query.template.QueryTemplate;

/**
 * A SQL statement run as an aggregation pipeline (grouping, aggregate functions, DISTINCT,
 * aliases). Its results are streamed from the pipeline's cursor.
 */
public class AggregateQuery extends QueryItem implements QueryTemplate {

    private static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private final List<Document> pipeline;

    public AggregateQuery(Connection connection, String database, String collection, List<Document> pipeline) {
        super(connection, database, collection);
        // Copies the caller's list so later changes to it do not alter this query; the stage
        // documents themselves are shared.
        this.pipeline = new ArrayList<>(pipeline);
    }

    public List<Document> getPipeline() {
        // Returns an unmodifiable copy, so callers cannot add or remove stages.
        return List.copyOf(pipeline);
    }

    @Override
    public String getQueryType() {
        return "aggregate";
    }

    /** The pipeline, as {pipeline: [...]}. */
    @Override
    public Document getOptions() {
        return new Document("pipeline", getPipeline());
    }

    /** The filter of the pipeline's first $match stage; empty without one. */
    @Override
    public Document getFilter() {
        Document match = stage("$match");
        return match == null ? new Document() : match;
    }

    @Override
    public Document getSort() {
        // Null when the pipeline has no $sort stage, unlike getFilter, which substitutes an empty
        // document.
        return stage("$sort");
    }

    @Override
    public Document getProjection() {
        return stage("$project");
    }

    private Document stage(String name) {
        for (Document stage : pipeline) {
            // Only the first stage holding the operator is used; with two $match stages the second
            // is ignored.
            if (stage.get(name) instanceof Document content) {
                return content;
            }
        }
        return null;
    }

    @Override
    public Document toCommand() {
        return new Document("aggregate", getCollection()).append("pipeline", pipeline).append("cursor", new Document());
    }

    @Override
    public MongoCursor<Document> openCursor() {
        // allowDiskUse lets large $group or $sort stages spill to disk instead of failing at the
        // server's memory limit.
        return getConnection().getDatabase(getDatabase()).getCollection(getCollection())
                .aggregate(pipeline).allowDiskUse(true).iterator();
    }

    /** The aggregation in mongo shell syntax. */
    @Override
    public String toString() {
        String stages = pipeline.stream().map(stage -> "    " + stage.toJson(SHELL)).collect(Collectors.joining(",\n"));
        return "db.getCollection(\"" + getCollection() + "\").aggregate([\n" + stages + "\n]);";
    }
}
