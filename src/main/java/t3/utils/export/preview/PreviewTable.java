/*
 * Builds a preview table from a list of documents. setDocuments removes the old rows and columns
 * and makes one column per top-level field, in first-seen order across all documents. It fills one
 * row per document and sizes the columns to their contents. A status label above the table shows
 * loading, the document count, the empty note or an error. Every method that changes widgets first
 * checks that the panel is not disposed.
 */
package t3.utils.export.preview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the output preview of an import as a table: one row per document, one column per
 * top-level field; nested values are shown as JSON.
 */
public class PreviewTable extends Composite {

    /**
     * Relaxed mode writes values such as numbers in plain JSON form rather than the type-wrapped
     * canonical form.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private final Label status;
    private final Table table;

    public PreviewTable(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    public void setBusy(boolean busy) {
        if (!isDisposed()) {
            status.setText(busy ? "Loading preview..." : "");
        }
    }

    public void clear() {
        if (isDisposed()) {
            return;
        }
        table.removeAll();
        // Columns are disposed as well as rows, so the next document set can bring a different set
        // of fields.
        for (TableColumn column : table.getColumns()) {
            column.dispose();
        }
        status.setText("");
    }

    public void setDocuments(List<Document> documents) {
        if (isDisposed()) {
            return;
        }
        clear();
        Set<String> fields = new LinkedHashSet<>();
        // The LinkedHashSet keeps each field once, in the order first met: documents {a, b} and
        // {b, c} give columns a, b, c.
        documents.forEach(document -> fields.addAll(document.keySet()));
        List<String> columns = new ArrayList<>(fields);
        for (String field : columns) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(field);
        }
        for (Document document : documents) {
            TableItem item = new TableItem(table, SWT.NONE);
            for (int i = 0; i < columns.size(); i++) {
                // A field this document lacks gives null, shown as an empty cell. For {b, c} under
                // columns a, b, c, the first cell is empty.
                Object value = document.get(columns.get(i));
                item.setText(i, text(value));
            }
        }
        // Packing after the rows are filled sizes each column to its header and its widest cell.
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        // clear has already emptied the status. It now gets either the empty note or the count,
        // such as "3 documents".
        status.setText(documents.isEmpty() ? "No documents to preview" : documents.size() + " documents");
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (TableColumn column : table.getColumns()) {
            names.add(column.getText());
        }
        return names;
    }

    public int getRowCount() {
        return table.getItemCount();
    }

    public void showError(String message) {
        if (!isDisposed()) {
            // The error replaces any shown rows and columns, so old data is not left beside the
            // message.
            clear();
            status.setText("The preview could not be read: " + message);
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Document document) {
            return document.toJson(JSON);
        }
        if (value instanceof List<?> list) {
            // A list is wrapped as field v of a document, written, and the wrapper cut off: [1, 2]
            // becomes {"v": [1, 2]} and then [1, 2].
            return new Document("v", list).toJson(JSON).replaceFirst("^\\{\"v\": ", "").replaceFirst("}$", "");
        }
        // Every other value, strings and numbers included, uses its toString.
        return String.valueOf(value);
    }
}
