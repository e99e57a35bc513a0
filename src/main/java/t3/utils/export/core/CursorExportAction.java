package t3.utils.export.core;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

/**
 * The documents of an open cursor as an export source: those the view read already, then the
 * rest of the cursor. The cursor is read when the export runs.
 */
public class CursorExportAction implements ExportAction {

    private final Document query;
    private final List<?> readFields;
    private final MongoCursor<?> cursor;
    private final String sourceName;
    private final String database;
    private final String collection;

    /**
     * @param query      the query the cursor runs (filter, sort, projection, options)
     * @param readFields the documents read from the cursor so far (document fields of the view)
     * @param cursor     the cursor; null when it is exhausted or closed
     */
    public CursorExportAction(Document query, List<?> readFields, MongoCursor<?> cursor, String sourceName,
            String database, String collection) {
        this.query = query;
        this.readFields = new ArrayList<>(readFields);
        this.cursor = cursor;
        this.sourceName = sourceName;
        this.database = database;
        this.collection = collection;
    }

    public Document getQuery() {
        return query;
    }

    @Override
    public String getDatabase() {
        return database != null ? database : sourceName;
    }

    @Override
    public String getCollection() {
        return collection;
    }

    @Override
    public List<Document> readDocuments() {
        List<Document> documents = new ArrayList<>();
        for (Object field : readFields) {
            if (field instanceof ObjectField object) {
                documents.add(CommandBuilder.toDocument(object));
            }
        }
        if (cursor != null) {
            while (cursor.hasNext()) {
                Object next = cursor.next();
                if (next instanceof Document document) {
                    documents.add(document);
                }
            }
        }
        return documents;
    }

    @Override
    public String getLabel() {
        return "Current cursor" + (collection == null ? "" : " of " + collection);
    }

    @Override
    public boolean isFiltered() {
        return query != null && query.get("filter") instanceof Document filter && !filter.isEmpty();
    }

    @Override
    public boolean isLimited() {
        return query != null && (query.containsKey("limit") || query.containsKey("skip"));
    }

    @Override
    public boolean isSingleTable() {
        return true;
    }
}
