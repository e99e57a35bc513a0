/*
 * An immutable description of a find query on one collection. The connection, database and
 * collection go to the TargetInfo superclass, and the query parts are kept as given. It is both a
 * single-collection source and a QuerySource, so code that checks for either type accepts it.
 */
package t3.utils.export.source;

import java.util.UUID;

import t3.utils.export.destination.TargetInfo;
import t3.utils.export.sources.QuerySource;

/**
 * The documents a find query selects from one collection: filter, projection, sort, collation
 * (each as query text, blank when not set), skip and limit (0 when not set).
 */
public class FindQuerySource extends TargetInfo implements ExportFeatureGroup, QuerySource {

    private final String query;
    private final String projection;
    private final String sort;
    private final String collation;
    private final int skip;
    private final int limit;

    public FindQuerySource(UUID connectionId, String database, String collection, String query, String projection,
            String sort, String collation, int skip, int limit) {
        // The collection identity is held by TargetInfo, whose getters serve the
        // ExportFeatureGroup methods.
        super(connectionId, database, collection);
        this.query = query;
        this.projection = projection;
        this.sort = sort;
        this.collation = collation;
        // Skip and limit are stored as passed; 0 stands for "not set".
        this.skip = skip;
        this.limit = limit;
    }

    public String getQuery() {
        return query;
    }

    public String getProjection() {
        return projection;
    }

    public String getSort() {
        return sort;
    }

    public String getCollation() {
        return collation;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }
}
