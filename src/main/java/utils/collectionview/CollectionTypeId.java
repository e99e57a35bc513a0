/*
 * Wraps the JSON text of a find query as a QueryNode of the collection source kind, stamped with a
 * creation time. The collection tab's query history and its "Save query" dialog both store these.
 */
package utils.collectionview;

import java.time.Instant;

import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.QueryNode;

/**
 * A saved find query of a collection tab; its text is the query document as JSON.
 */
public class CollectionTypeId extends QueryNode {

    private static final String TYPE_ID = "collection-query";

    public CollectionTypeId(String json) {
        // Stamps the query with the current time.
        this(json, Instant.now());
    }

    public CollectionTypeId(String json, Instant created) {
        super(json, SourceKind.COLLECTION, created);
    }

    public static String typeId() {
        return TYPE_ID;
    }

    /** The query document as JSON. */
    public String getJson() {
        return getQueryText();
    }

    public String getDisplayName() {
        return getName();
    }
}
