/*
 * An immutable value naming a collection on a connection and the aggregation pipeline, kept as
 * JSON text, that produces the exported documents. The fields are only stored and returned;
 * nothing here parses them.
 */
package t3.utils.export.source;

import java.util.UUID;

/**
 * The results of an aggregation pipeline run on a collection.
 */
public class AggregationSource implements ExportSource {

    /**
     * The connection the pipeline runs on.
     */
    private final UUID connectionId;
    private final String database;
    private final String collection;
    private final String pipeline;

    /**
     * @param pipeline the pipeline stages as JSON text
     */
    public AggregationSource(UUID connectionId, String database, String collection, String pipeline) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        this.pipeline = pipeline;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public String getPipeline() {
        return pipeline;
    }
}
