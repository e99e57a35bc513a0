/*
 * Extends SelectionHandler, which keeps the documents the view already read. readDocuments first
 * converts those, then drains the cursor and appends what follows. The query document only feeds
 * isFiltered and isLimited, by looking at its filter, limit and skip keys.
 */
package t3.utils.export.core;

import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

/**
 * The documents of an open cursor as an export source: those the view read already, then the
 * rest of the cursor. The cursor is read when the export runs.
 */
public class CursorExportAction extends SelectionHandler {

    private final Document query;
    private final MongoCursor<?> cursor;

    /**
     * @param query      the query the cursor runs (filter, sort, projection, options)
     * @param readFields the documents read from the cursor so far (document fields of the view)
     * @param cursor     the cursor; null when it is exhausted or closed
     */
    public CursorExportAction(Document query, List<?> readFields, MongoCursor<?> cursor, String sourceName,
            String database, String collection) {
        super(readFields, sourceName, database, collection);
        this.query = query;
        this.cursor = cursor;
    }

    public Document getQuery() {
        return query;
    }

    @Override
    public List<Document> readDocuments() {
        List<Document> documents = super.readDocuments();
        // A null cursor means only the documents already read are exported.
        if (cursor != null) {
            // This drains the cursor. A second call gets the documents already read again, but
            // nothing from the cursor, because hasNext is then false.
            while (cursor.hasNext()) {
                Object next = cursor.next();
                // Cursor elements that are not Documents are dropped.
                if (next instanceof Document document) {
                    documents.add(document);
                }
            }
        }
        return documents;
    }

    @Override
    public String getLabel() {
        // For example, "Current cursor of orders", or just "Current cursor" when no collection is
        // known.
        return "Current cursor" + (getCollection() == null ? "" : " of " + getCollection());
    }

    @Override
    public boolean isFiltered() {
        // True only when the filter key holds a non-empty Document. For example, {filter: {}} or a
        // filter stored as a string gives false.
        return query != null && query.get("filter") instanceof Document filter && !filter.isEmpty();
    }

    @Override
    public boolean isLimited() {
        // Only the presence of the key counts, so skip: 0 still makes the source limited.
        return query != null && (query.containsKey("limit") || query.containsKey("skip"));
    }
}
