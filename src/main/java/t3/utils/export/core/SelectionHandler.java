/*
 * Holds a copy of the checked rows and turns them into BSON documents only when readDocuments is
 * called. It resolves the database name for the export and labels the source with the row count.
 * CursorExportAction extends it to append the rest of a cursor.
 */
package t3.utils.export.core;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

/**
 * The documents checked in a result view, as an export source.
 */
public class SelectionHandler implements ExportAction {

    private final List<?> rows;
    private final String sourceName;
    private final String database;
    private final String collection;

    /**
     * @param rows       the checked documents (document fields of the view)
     * @param sourceName the name of the database the view shows
     */
    public SelectionHandler(List<?> rows, String sourceName, String database, String collection) {
        // A copy is taken, so later changes to the caller's list do not change what is exported.
        this.rows = new ArrayList<>(rows);
        this.sourceName = sourceName;
        this.database = database;
        this.collection = collection;
    }

    @Override
    public String getDatabase() {
        // Without an explicit database, the name of the database the view shows is used.
        return database != null ? database : sourceName;
    }

    @Override
    public String getCollection() {
        return collection;
    }

    @Override
    public List<Document> readDocuments() {
        List<Document> documents = new ArrayList<>();
        for (Object row : rows) {
            // ObjectField rows are converted through CommandBuilder, and Document rows are taken
            // as they are. Rows of any other type are dropped, so the label's count can exceed the
            // number of documents.
            if (row instanceof ObjectField field) {
                documents.add(CommandBuilder.toDocument(field));
            } else if (row instanceof Document document) {
                documents.add(document);
            }
        }
        // A new list on every call, which CursorExportAction appends to.
        return documents;
    }

    @Override
    public String getLabel() {
        // Counts the stored rows, for example "Selected documents (3)".
        return "Selected documents (" + rows.size() + ")";
    }

    @Override
    public boolean isSingleTable() {
        return true;
    }
}
