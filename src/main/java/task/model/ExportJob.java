/*
 * Stores an export's source collection, query parts, output format and destination, and saves them
 * to and restores them from a map. A run queries the collection with the filter, the sort and any
 * non-empty projection, then takes one of three paths. It inserts into another collection, hands
 * the folder to mongodump, or reads all matching documents into memory and passes them to
 * writeFile. writeFile is public and static and dispatches on the format. The tabular formats
 * share a header built from every document's top-level fields and the cellText conversion of
 * values.
 */
package task.model;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;

import com.mongodb.client.FindIterable;

import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.ExportRequest;
import app.utils.NamingRules;
import app.utils.connman.ConnectionConfig;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.task.feature.FeatureGate;
import t3.utils.command.CommandBuilder;
import t3.utils.export.DocumentInserter;
import t3.utils.export.InsertionMode;
import t3.utils.export.options.ExportFormat;
import t3.utils.filename.placeholder.Placeholders;
import t3.utils.bson.TextExtractor;
import t3.utils.gui.auth.prefs.MongoDbToolsPage;
import t3.utils.io.JsonRenderer;
import t3.utils.nodes.DocumentLocation;
import t3.utils.prefs.PreferenceNode;
import t3.utils.prefs.PreferencesStore;
import t3.utils.sqlexport.SqlFormatter;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.tools.ToolsSettings;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;
import t3.veltavio.tosql.SqlType;
import t3.veltavio.tosql.SqlValue;

/**
 * Exports the documents of one collection that match a query in one of the export formats (the
 * names of {@link ExportFormat}): a JSON file in one of the JSON formats, CSV or Excel (the
 * top-level fields as columns, nested values as JSON), a SQL file (INSERTs into a table named after
 * the collection), a BSON dump written by mongodump (the file is its output folder), or another
 * collection. The file may hold the placeholders of the export settings.
 */
public class ExportJob extends ManagedJob {

    /**
     * Names stored in format; they must match names of ExportFormat, since execute looks the
     * format up with valueOf, which throws for any other name.
     */
    public static final String FORMAT_JSON = "JSON";
    public static final String FORMAT_CSV = "CSV";

    private UUID connectionId;
    private String database;
    private String collection;
    /**
     * Filter, projection and sort are kept as JSON text and parsed only when the job runs, so
     * invalid JSON surfaces then rather than when it is set.
     */
    private String filter = "{}";
    private String projection = "{}";
    private String sort = "{}";
    private String format = FORMAT_JSON;
    /**
     * Distinct from the ExportFormat named in format, and read only when format is JSON.
     */
    private String jsonFormat = t3.utils.export.ExportFormat.JSON_MONGOEXPORT.name();
    /**
     * May hold placeholders, so the real path is known only when resolveFile runs.
     */
    private String file;
    private String targetDatabase;
    private String targetCollection;

    public ExportJob(String name) {
        super(name);
    }

    protected ExportJob(Map map) {
        super(map);
        connectionId = JobOperations.uuid(map.get("connectionId"));
        database = (String) map.get("database");
        collection = (String) map.get("collection");
        filter = (String) map.getOrDefault("filter", "{}");
        projection = (String) map.getOrDefault("projection", "{}");
        sort = (String) map.getOrDefault("sort", "{}");
        format = (String) map.getOrDefault("format", FORMAT_JSON);
        file = (String) map.get("file");
        jsonFormat = (String) map.getOrDefault("jsonFormat", jsonFormat);
        targetDatabase = (String) map.get("targetDatabase");
        targetCollection = (String) map.get("targetCollection");
    }

    /** An export of the collection at the location, starting from the query of the request. */
    public static ExportJob forCollection(DocumentLocation location, ExportRequest request) {
        ExportJob job = new ExportJob("Export " + location.getDatabaseName() + "." + location.getCollectionName());
        job.connectionId = location.getConnectionId();
        job.database = location.getDatabaseName();
        job.collection = location.getCollectionName();
        if (request != null) {
            // Blank query parts from the request become the empty query {}, which matches every
            // document and adds no sort or projection.
            job.filter = blankToEmpty(request.getFilter());
            job.projection = blankToEmpty(request.getProjection());
            job.sort = blankToEmpty(request.getSort());
        }
        job.file = defaultFile(location.getCollectionName(), ".json");
        return job;
    }

    /**
     * The file of a new export: the default folder and file name of the export settings (the
     * collection's name when none is set), with the extension.
     */
    public static String defaultFile(String collection, String extension) {
        // Example: with no default folder and no file placeholder set, collection orders and
        // extension .json give orders.json in the user's home folder.
        PreferenceNode defaults = PreferencesStore.getInstance().getNode("ExportTab");
        String folder = defaults.getProperty("defaultPath", "");
        String name = defaults.getProperty("defaultFilePlaceholder", "");
        return new File(folder.isBlank() ? System.getProperty("user.home") : folder,
                (name.isBlank() ? collection : name) + extension).getPath();
    }

    /**
     * The file with its placeholders replaced for this run; characters that a file name can't hold
     * are replaced in the source's name as the export settings say.
     */
    private File resolveFile() {
        // Only the collection name used for the source placeholder is cleaned: each character
        // NamingRules rejects becomes the replacement, _ by default, while the rest of the path is
        // left as written.
        String source = collection;
        String replacement = PreferencesStore.getInstance().getNode("ExportTab").getProperty("invalidCharReplacement", "_");
        for (char reserved : NamingRules.getInvalidCharacters().toCharArray()) {
            source = source.replace(String.valueOf(reserved), replacement);
        }
        // One instant is taken, so the date, time and date-time placeholders of a single run
        // agree.
        Date now = new Date();
        return new File(file.replace(Placeholders.EXPORT_SOURCE, source)
                .replace(Placeholders.DATETIME, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(now))
                .replace(Placeholders.DATE, new SimpleDateFormat("yyyy-MM-dd").format(now))
                .replace(Placeholders.TIME, new SimpleDateFormat("HH-mm-ss").format(now)));
    }

    private static String blankToEmpty(String json) {
        return json == null || json.isBlank() ? "{}" : json;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        map.put("filter", filter);
        map.put("projection", projection);
        map.put("sort", sort);
        map.put("format", format);
        map.put("file", file);
        map.put("jsonFormat", jsonFormat);
        map.put("targetDatabase", targetDatabase);
        map.put("targetCollection", targetCollection);
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        return new ExportJob(toMapWithoutId());
    }

    /** The task this one was opened from, or the task itself when it is the saved one. */
    @Override
    public ManagedJob getSource() {
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.EXPORT;
    }

    @Override
    public String getDescription() {
        return "Export " + database + "." + collection + " as " + format + " to "
                + (ExportFormat.COLLECTION.name().equals(format) ? targetDatabase + "." + targetCollection : file);
    }

    @Override
    public List getConnectionIds() {
        return connectionId == null ? List.of() : List.of(connectionId);
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openExport(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        JobOperations.run(this, "Export " + database + "." + collection, synchronous, (operation, cancelled) -> {
            app.utils.connman.Connection connection = JobOperations.connection(connectionId);
            FindIterable<Document> documents = connection.getDatabase(database).getCollection(collection)
                    .find(Document.parse(filter)).sort(Document.parse(sort));
            Document fields = Document.parse(projection);
            if (!fields.isEmpty()) {
                documents = documents.projection(fields);
            }
            // valueOf throws for a name that is not an ExportFormat constant, so a bad format ends
            // the run before anything is written.
            ExportFormat kind = ExportFormat.valueOf(format);
            if (kind == ExportFormat.COLLECTION) {
                // A blank or missing target database means the source's own database.
                String targetDb = targetDatabase == null || targetDatabase.isBlank() ? database : targetDatabase;
                DocumentInserter inserter = new DocumentInserter(connection.getDatabase(targetDb).getCollection(targetCollection),
                        InsertionMode.OVERWRITE_EXISTING);
                // prepare comes before the first add and flush after the last; flush still runs
                // after a cancel, so the documents added before it are passed on.
                inserter.prepare();
                for (Document document : documents) {
                    if (cancelled.get()) {
                        break;
                    }
                    inserter.add(document);
                }
                inserter.flush();
                operation.setMessage("Exported " + inserter.getWritten() + " document(s) to " + targetDb + "." + targetCollection);
                return;
            }
            // The path is resolved once, so the file recorded on the operation is the one written.
            File target = resolveFile();
            operation.setFile(target);
            // A dump ignores the loaded query results, sort and projection and passes only the
            // filter to mongodump; every other file format reads all matching documents into
            // memory first.
            long count = kind == ExportFormat.MONGODUMP ? dump(connection, target)
                    : writeFile(kind, t3.utils.export.ExportFormat.valueOf(jsonFormat), read(documents, cancelled), collection, target);
            operation.setMessage("Exported " + count + " document(s) to " + target);
        });
    }

    /**
     * Stops at the first check that finds the cancel flag set and returns the documents read so
     * far, so a cancelled export still writes a partial file.
     */
    private static List<Document> read(Iterable<Document> documents, java.util.concurrent.atomic.AtomicBoolean cancelled) {
        List<Document> rows = new ArrayList<>();
        for (Document document : documents) {
            if (cancelled.get()) {
                break;
            }
            rows.add(document);
        }
        return rows;
    }

    /**
     * Writes the documents to the file in a file format (JSON, CSV, Excel or SQL); the name is the
     * table or sheet they go to. Returns the number of documents written.
     */
    public static long writeFile(ExportFormat format, t3.utils.export.ExportFormat jsonFormat, List<Document> rows,
            String name, File target) throws IOException {
        // JSON files hold one rendered document per line, in the chosen JSON format.
        if (format == ExportFormat.JSON) {
            JsonRenderer renderer = new JsonRenderer().withFormat(jsonFormat);
            try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
                for (Document document : rows) {
                    writer.write(renderer.render(document));
                    writer.write('\n');
                }
            }
            return rows.size();
        }
        // The header is the union of the top-level fields, in the order they first appear.
        Set<String> header = new LinkedHashSet<>();
        // Example: rows {a, b} and {b, c} give the header a, b, c; the first row's c cell and the
        // second row's a cell are left empty.
        rows.forEach(row -> header.addAll(row.keySet()));
        switch (format) {
            case CSV -> writeCsv(rows, header, target);
            case EXCEL -> writeExcel(rows, header, name, target);
            case SQL -> writeSql(rows, header, name, target);
            // Formats that are not written to a file here, such as another collection or a dump,
            // are rejected.
            default -> throw new IllegalArgumentException(format.getDescriptionTitle() + " is not written to a file.");
        }
        return rows.size();
    }

    private static void writeCsv(List<Document> rows, Set<String> header, File target) throws IOException {
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            // The header row comes first, then one record per document with a cell per header
            // field in the same order, so columns stay aligned even when documents differ.
            printer.printRecord(header);
            for (Document row : rows) {
                List<String> values = new ArrayList<>();
                for (String field : header) {
                    values.add(cellText(row.get(field)));
                }
                printer.printRecord(values);
            }
        }
    }

    /** A value as a CSV or Excel cell: empty for a missing value, JSON for documents and arrays, else its plain text. */
    private static String cellText(Object value) {
        // Relaxed mode writes numbers and dates as readable JSON rather than in the type-tagged
        // extended form.
        JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
        if (value == null) {
            return "";
        } else if (value instanceof Document nested) {
            return nested.toJson(settings);
        } else if (value instanceof List<?> list) {
            // The list is wrapped as field v so Document.toJson can render it, then the two
            // regexes strip the leading {"v": and the trailing }, so {"v": [1, 2]} becomes [1, 2].
            return new Document("v", list).toJson(settings).replaceFirst("^\\{\\s*\"v\"\\s*:\\s*", "").replaceFirst("\\s*}$", "");
        }
        // Any other value, such as a string, number, date or id, is rendered as plain text by
        // TextExtractor.
        return new TextExtractor().plainValue(new FieldNode("", FieldType.UNKNOWN, value));
    }

    /** One sheet named after the collection: the fields in the first row, numbers and booleans as such. */
    private static void writeExcel(List<Document> rows, Set<String> header, String name, File target) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(target.toPath())) {
            // createSafeSheetName shortens the name and replaces the characters a sheet name can't
            // hold, so any collection name yields a usable sheet.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
            List<String> fields = new ArrayList<>(header);
            Row first = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                first.createCell(c).setCellValue(fields.get(c));
            }
            // Data rows start at index 1 because row 0 holds the field names.
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = rows.get(r).get(fields.get(c));
                    Cell cell = row.createCell(c);
                    // Decimal128 is a Number but is written as text, since doubleValue could lose
                    // its decimal digits; other numbers become numeric cells.
                    if (value instanceof Number number && !(value instanceof Decimal128)) {
                        cell.setCellValue(number.doubleValue());
                    } else if (value instanceof Boolean bool) {
                        cell.setCellValue(bool);
                    } else if (value != null) {
                        cell.setCellValue(cellText(value));
                    }
                }
            }
            workbook.write(out);
        }
    }

    /**
     * CREATE TABLE named after the collection, a column per field (typed after its values; long
     * text when they differ) and an INSERT per document, in MySQL syntax.
     */
    private static void writeSql(List<Document> rows, Set<String> header, String name, File target) throws IOException {
        SqlFormatter formatter = SqlFormatter.forFormat(null, null);
        SqlTable table = new SqlTable(name, null, null);
        for (String field : header) {
            SqlType type = null;
            for (Document row : rows) {
                // Null values keep the type found so far; any other value's type is derived from
                // its BSON type.
                SqlType own = row.get(field) == null ? type : SqlType.forFieldType(CommandBuilder.typeOf(row.get(field)));
                // Example: a field holding a number, another number, then a string keeps the
                // number's type twice and then becomes TEXT; once TEXT, every later value keeps it
                // TEXT.
                type = type == null || type == own ? own : SqlType.TEXT;
            }
            // A field that is null or missing in every document gets TEXT; only the _id column
            // gets true for the first boolean argument.
            table.addColumn(new SqlColumn(field, type == null ? SqlType.TEXT : type, "_id".equals(field), false, field));
        }
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            // The CREATE TABLE statement is written before any INSERT, and every INSERT covers all
            // columns in table order, with missing fields passed as null.
            writer.write(formatter.createTable(table, null).toSqlString() + "\n");
            for (Document document : rows) {
                t3.utils.sqlexport.table.Row row = new t3.utils.sqlexport.table.Row();
                for (SqlColumn column : table.getColumns()) {
                    Object value = document.get(column.getName());
                    // Embedded documents and lists become their JSON text, as in CSV cells, before
                    // they are wrapped as SQL values.
                    row.put(column, SqlValue.of(column.getType(), value instanceof Document || value instanceof List ? cellText(value) : value));
                }
                writer.write(formatter.insert(table, row).toSqlString() + "\n");
            }
        }
    }

    /**
     * Runs mongodump, as the MongoDB Tools settings choose it (the connection's own or the global
     * ones), into the folder: it writes &lt;folder&gt;/&lt;database&gt;/&lt;collection&gt;.bson.
     */
    private long dump(app.utils.connman.Connection connection, File folder) throws IOException, InterruptedException {
        ConnectionConfig config = connection.getConfig();
        // Each option is a single --name=value argument; an empty filter adds no --query.
        List<String> arguments = new ArrayList<>(List.of("--db=" + database, "--collection=" + collection,
                "--out=" + folder.getPath()));
        if (!Document.parse(filter).isEmpty()) {
            arguments.add("--query=" + filter);
        }
        JobOperations.runTool(config, "mongodump", MongoDbToolsPage.DUMP_OPTION, config.getPrimaryToolOption(),
                ToolsSettings::getMongodumpPath, arguments);
        // The reported count comes from a separate count query with the same filter after the
        // dump, not from mongodump's own output.
        return connection.getDatabase(database).getCollection(collection).countDocuments(Document.parse(filter));
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "ExportTask");
    }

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

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        // Unlike the other setters, this one turns a null or blank filter into {}.
        this.filter = blankToEmpty(filter);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /** The JSON format of a JSON export: a name of {@link t3.utils.export.ExportFormat}. */
    public String getJsonFormat() {
        return jsonFormat;
    }

    public void setJsonFormat(String jsonFormat) {
        this.jsonFormat = jsonFormat;
    }

    /** The database of an export to another collection; null for the source's. */
    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    public String getTargetCollection() {
        return targetCollection;
    }

    public void setTargetCollection(String targetCollection) {
        this.targetCollection = targetCollection;
    }
}
