/*
 * Defines the export contract for documents views, plus two helpers they share. askCsvTarget turns
 * a save dialog into ExportOptions that name a file. writeCsv renders documents into CSV text in
 * memory, then puts that text on the clipboard or into the file. It resolves each column with
 * valueAt, which walks dotted paths through nested documents. Implementations call askCsvTarget
 * from exportResults and pass its options to exportResultsTo, which may run writeCsv off the UI
 * thread; the clipboard step moves back to the UI thread by itself.
 */
package app.utils.docsview;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import t3.compare.ui.export.ExportOptions;

/**
 * A view whose current results can be exported: through the export dialog, or directly with given
 * options (CSV to a file or the clipboard).
 */
public interface ExportableResults {

    /** Asks where to export and exports the current results. */
    void exportResults();

    /** Exports the current results with the given options, without asking. */
    void exportResultsTo(ExportOptions options);

    /** The results shown; null when nothing ran yet, or when the view only hands export on to its result views. */
    default Object getResults() {
        return null;
    }

    /** Asks for the CSV file the results go to; null when cancelled. */
    static ExportOptions askCsvTarget(Shell shell, String name) {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText("Export Results");
        dialog.setFilterExtensions(new String[] {"*.csv", "*.*"});
        dialog.setFilterNames(new String[] {"CSV files (*.csv)", "All files (*.*)"});
        // A null or blank name gives results.csv; the extension is always appended, so orders
        // becomes orders.csv.
        dialog.setFileName((name == null || name.isBlank() ? "results" : name) + ".csv");
        // Makes the dialog confirm before an existing file is chosen, since writeCsv later
        // replaces its content without asking.
        dialog.setOverwrite(true);
        String path = dialog.open();
        // open returns null when the user cancels, and callers treat a null result as no export.
        if (path == null) {
            return null;
        }
        ExportOptions options = new ExportOptions();
        // Only the target is set; delimiter, quote and the other settings keep whatever a new
        // ExportOptions holds.
        options.fileName = path;
        return options;
    }

    /**
     * Writes the documents as CSV as the options say: the given fields (all top-level fields of
     * the documents when none are given) as columns, to the file or the clipboard. Nested values
     * are written as JSON. Returns the number of documents written.
     */
    static int writeCsv(List<Document> documents, ExportOptions options, Display display) throws IOException {
        // Copied, so the fallback below never changes the caller's options.
        List<String> fields = new ArrayList<>(options.fields);
        if (fields.isEmpty()) {
            // Takes the union of top-level keys in first-seen order: documents {a, b} and {b, c}
            // give the columns a, b, c.
            Set<String> names = new LinkedHashSet<>();
            documents.forEach(document -> names.addAll(document.keySet()));
            fields.addAll(names);
        }
        // Relaxed mode writes numbers as plain JSON numbers rather than type wrappers such as
        // $numberLong.
        JsonWriterSettings json = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
        CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(options.delimiter).setQuote(options.quoteChar)
                .setRecordSeparator(options.recordSeparator).build();
        // The whole CSV is built in memory first, so nothing reaches the file or the clipboard if
        // a row fails.
        StringWriter out = new StringWriter();
        try (CSVPrinter printer = new CSVPrinter(out, format)) {
            // The header row holds the field paths exactly as given, dots included.
            printer.printRecord(fields);
            for (Document document : documents) {
                List<String> row = new ArrayList<>(fields.size());
                for (String field : fields) {
                    // A missing path, or one that runs through a non-document, comes back null and
                    // gives an empty cell, the same as a stored null.
                    Object value = valueAt(document, field);
                    if (value == null) {
                        row.add("");
                    } else if (value instanceof Document nested) {
                        row.add(nested.toJson(json));
                    } else if (value instanceof List<?> list) {
                        // Document.toJson only serialises documents, so the list is wrapped under
                        // key v and the wrapper is then stripped: [1, 2] becomes {"v": [1, 2]} and
                        // then [1, 2].
                        row.add(new Document("v", list).toJson(json).replaceFirst("^\\{\"v\": ", "").replaceFirst("}$", ""));
                    } else if (value instanceof String text && !options.plainStrings) {
                        // Strings get literal quote marks unless plainStrings is set, so abc is
                        // stored as "abc" in the cell. The printer then escapes those marks by its
                        // quote rules, for example doubling them when the quote character is a
                        // double quote.
                        row.add("\"" + text + "\"");
                    } else {
                        row.add(String.valueOf(value));
                    }
                }
                printer.printRecord(row);
            }
        }
        if (options.toClipboard) {
            // Clipboard is an SWT resource bound to the UI thread. syncExec runs this block there
            // and waits, so the method returns only after the copy; when already on the UI thread,
            // it runs directly.
            display.syncExec(() -> {
                Clipboard clipboard = new Clipboard(display);
                try {
                    clipboard.setContents(new Object[] {out.toString()}, new Transfer[] {TextTransfer.getInstance()});
                } finally {
                    // Disposed even when setContents throws.
                    clipboard.dispose();
                }
            });
        } else {
            // Written as UTF-8, replacing any existing content of the file.
            Files.writeString(Path.of(options.fileName), out.toString(), StandardCharsets.UTF_8);
        }
        // This is the count of input documents, which equals the number of data rows written; the
        // header row is not counted.
        return documents.size();
    }

    /** The value at a dotted path, or null when a part of it is missing. */
    private static Object valueAt(Document document, String path) {
        // A path a.b reads a, then b inside it; any part reached through a list or a scalar gives
        // null. A top-level key that itself contains a dot cannot be reached this way, because it
        // is split too.
        Object current = document;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Document nested)) {
                return null;
            }
            current = nested.get(part);
        }
        return current;
    }
}
