package task.model;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Imports a CSV file into one collection. The first row names the fields (a dotted name makes a
 * nested field); values that read as numbers or booleans are stored as such, empty ones are left
 * out.
 */
public class CsvImportJob extends ManagedJob {

    /** Where and how the file is imported. */
    public static final class ImportOptions {
        private UUID connectionId;
        private String database;
        private String collection;
        private String file;
        /**
         * A comma unless set; the map form stores it as a one-character string.
         */
        private char delimiter = ',';
        private boolean dropFirst;

        public UUID getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(UUID connectionId) {
            this.connectionId = connectionId;
        }

        public String getDatabase() {
            return database;
        }

        public void setDatabase(String database) {
            this.database = database;
        }

        public String getCollection() {
            return collection;
        }

        public void setCollection(String collection) {
            this.collection = collection;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public char getDelimiter() {
            return delimiter;
        }

        public void setDelimiter(char delimiter) {
            this.delimiter = delimiter;
        }

        public boolean isDropFirst() {
            return dropFirst;
        }

        public void setDropFirst(boolean dropFirst) {
            this.dropFirst = dropFirst;
        }
    }

    private final ImportOptions options = new ImportOptions();

    public CsvImportJob(String name) {
        super(name);
    }

    protected CsvImportJob(Map map) {
        super(map);
        options.connectionId = JobOperations.uuid(map.get("connectionId"));
        options.database = (String) map.get("database");
        options.collection = (String) map.get("collection");
        options.file = (String) map.get("file");
        Object delimiter = map.get("delimiter");
        // Only the first character of a stored delimiter counts; a missing or empty value falls
        // back to a comma.
        options.delimiter = delimiter == null || delimiter.toString().isEmpty() ? ',' : delimiter.toString().charAt(0);
        options.dropFirst = Boolean.TRUE.equals(map.get("dropFirst"));
    }

    public ImportOptions getImportOptions() {
        return options;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("connectionId", options.connectionId == null ? null : options.connectionId.toString());
        map.put("database", options.database);
        map.put("collection", options.collection);
        map.put("file", options.file);
        map.put("delimiter", String.valueOf(options.delimiter));
        map.put("dropFirst", options.dropFirst);
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        return new CsvImportJob(toMapWithoutId());
    }

    @Override
    public ManagedJob getSource() {
        // Falls back to this job when the parent class reports no source.
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.CSV_IMPORT;
    }

    @Override
    public String getDescription() {
        return "CSV import of " + options.file + " into " + options.database + "." + options.collection;
    }

    @Override
    public List getConnectionIds() {
        return options.connectionId == null ? List.of() : List.of(options.connectionId);
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openCsvImport(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        JobOperations.run(this, "CSV Import into " + options.database + "." + options.collection, synchronous, (operation, cancelled) -> {
            MongoCollection<Document> target = JobOperations.connection(options.connectionId)
                    .getDatabase(options.database).getCollection(options.collection);
            // The drop runs before any row is read, so documents from an earlier run are gone
            // before the new ones are inserted.
            if (options.dropFirst) {
                target.drop();
            }
            File file = new File(options.file);
            operation.setFile(file);
            long count;
            // setHeader() with no names takes them from the first row, setSkipHeaderRecord keeps
            // that row out of the records, and surrounding spaces are ignored, so " 42 " reaches
            // typed as "42".
            CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(options.delimiter).setHeader()
                    .setSkipHeaderRecord(true).setIgnoreSurroundingSpaces(true).build();
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
                 CSVParser parser = format.parse(reader)) {
                List<String> header = parser.getHeaderNames();
                Iterator<CSVRecord> records = parser.iterator();
                // The supplier gives one document per record and null once the iterator is
                // exhausted; the cancellation flag is passed as cancelled::get, and progress
                // messages use the running count.
                count = JobOperations.insertInBatches(target, () -> records.hasNext() ? toDocument(header, records.next()) : null,
                        cancelled::get, n -> operation.setMessage(n + " document(s) imported"));
            }
            operation.setMessage("Imported " + count + " document(s) from " + file.getName());
        });
    }

    private static Document toDocument(List<String> header, CSVRecord record) {
        Document document = new Document();
        // Stops at the shorter of header and record: cells beyond the header are dropped, and a
        // short row simply lacks the trailing fields.
        for (int i = 0; i < header.size() && i < record.size(); i++) {
            String value = record.get(i);
            // Empty cells are skipped, so the field is absent rather than stored as "" or null.
            if (value == null || value.isEmpty()) {
                continue;
            }
            put(document, header.get(i), typed(value));
        }
        return document;
    }

    /** A dotted name ("address.city") becomes a nested document. */
    private static void put(Document document, String path, Object value) {
        // The recursion splits at the first dot each time: "a.b.c" puts the value under a, then b,
        // then c.
        int dot = path.indexOf('.');
        if (dot < 0) {
            document.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object nested = document.get(head);
        // An existing value under head that is not a document is replaced, so with columns address
        // then address.city the plain address value is lost; in the other order the later plain
        // column overwrites the nested document.
        if (!(nested instanceof Document)) {
            nested = new Document();
            document.put(head, nested);
        }
        put((Document) nested, path.substring(dot + 1), value);
    }

    private static Object typed(String value) {
        // Case-insensitive: "TRUE" and "False" both become booleans.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        try {
            // Whole numbers that fit in an int become Integer, larger ones Long: "42" gives 42 and
            // "3000000000" a Long; a plus sign and leading zeros are accepted, so "+007" gives 7.
            long number = Long.parseLong(value);
            return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
        } catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            // Reached by decimals, exponents and whole numbers too large for a long: "1.5", ".5"
            // and "1e3" (1000.0) match, and "99999999999999999999" gives 1.0E20; "1.", "NaN" and
            // "Infinity" fail the pattern and stay text.
            if (value.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
                return Double.parseDouble(value);
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        // Anything else, dates and ids included, is stored as a string.
        return value;
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return new CsvImportTaskNode(this);
    }
}
