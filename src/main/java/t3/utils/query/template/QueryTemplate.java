/*
 * Lets export code describe and rerun a query without knowing whether it is a find or an
 * aggregation: the type string and the filter, sort, projection and options documents describe it,
 * and openCursor yields its results.
 */
package t3.utils.query.template;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

/**
 * A query that can be run again: its kind ("find" or "aggregate"), the parts an export describes
 * it by (filter, sort, projection, options such as the pipeline) and a fresh cursor over its
 * results.
 */
public interface QueryTemplate {

    /** "find" or "aggregate". */
    String getQueryType();

    /** The query's options, e.g. the pipeline of an aggregation. */
    Document getOptions();

    Document getFilter();

    Document getSort();

    Document getProjection();

    /** Runs the query again and returns its open cursor; the caller closes it. */
    MongoCursor<Document> openCursor();
}
