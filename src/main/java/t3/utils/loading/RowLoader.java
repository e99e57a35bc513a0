/*
 * Converts each read Document with CommandBuilder.fromDocument and stamps it with a running index.
 */
package t3.utils.loading;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Turns the documents a query read into the rows of a documents table, numbering them from the offset of
 * the page they belong to.
 */
public class RowLoader {

    public List<DocumentField> load(List<Document> documents, int offset) {
        List<DocumentField> rows = new ArrayList<>(documents.size());
        // Indexes run on from the page offset: offset 50 and three documents give 50, 51 and 52,
        // and an empty page gives no rows.
        int index = offset;
        for (Document document : documents) {
            DocumentField row = CommandBuilder.fromDocument(document);
            row.setIndex(index++);
            rows.add(row);
        }
        return rows;
    }
}
