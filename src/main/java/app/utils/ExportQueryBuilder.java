/*
 * Builds one Document: the options' entries come first, then filter, sort and projection, each
 * added only when non-null and non-empty.
 */
package app.utils;

import org.bson.Document;

/**
 * Describes the query an export reads, as a document: its options (e.g. the pipeline), filter,
 * sort and projection; parts that are missing or empty are left out.
 */
public final class ExportQueryBuilder {

    private ExportQueryBuilder() {
    }

    public static Document build(Document options, Document filter, Document sort, Document projection) {
        Document query = new Document();
        if (options != null) {
            query.putAll(options);
        }
        // Added after the options, so a filter, sort or projection key already in the options is
        // overwritten, while an empty one leaves any such options entry in place.
        put(query, "filter", filter);
        put(query, "sort", sort);
        put(query, "projection", projection);
        return query;
    }

    private static void put(Document query, String key, Document value) {
        if (value != null && !value.isEmpty()) {
            query.put(key, value);
        }
    }
}
