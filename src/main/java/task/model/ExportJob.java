package task.model;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.FindIterable;

import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.ExportRequest;
import t3.sharing.TaskKind;
import t3.task.feature.FeatureGate;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Exports the documents of one collection that match a query to a file: JSON (one relaxed
 * extended JSON document per line) or CSV (the top-level fields, nested values as JSON).
 */
public class ExportJob extends ManagedJob {

    public static final String FORMAT_JSON = "JSON";
    public static final String FORMAT_CSV = "CSV";

    private UUID connectionId;
    private String database;
    private String collection;
    private String filter = "{}";
    private String projection = "{}";
    private String sort = "{}";
    private String format = FORMAT_JSON;
    private String file;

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
    }

    /** An export of the collection at the location, starting from the query of the request. */
    public static ExportJob forCollection(DocumentLocation location, ExportRequest request) {
        ExportJob job = new ExportJob("Export " + location.getDatabaseName() + "." + location.getCollectionName());
        job.connectionId = location.getConnectionId();
        job.database = location.getDatabaseName();
        job.collection = location.getCollectionName();
        if (request != null) {
            job.filter = blankToEmpty(request.getFilter());
            job.projection = blankToEmpty(request.getProjection());
            job.sort = blankToEmpty(request.getSort());
        }
        job.file = new File(System.getProperty("user.home"), location.getCollectionName() + ".json").getPath();
        return job;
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
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        ExportJob copy = new ExportJob(toMapWithoutId());
        copy.setName(getName());
        return copy;
    }

    private Map toMapWithoutId() {
        Map map = toMap();
        map.remove("id");
        return map;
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
    public TaskKind getStatusType() {
        return getTaskType();
    }

    @Override
    public String getDescription() {
        return "Export " + database + "." + collection + " as " + format + " to " + file;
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
            File target = new File(file);
            operation.setFile(target);
            FindIterable<Document> documents = connection.getDatabase(database).getCollection(collection)
                    .find(Document.parse(filter)).sort(Document.parse(sort));
            Document fields = Document.parse(projection);
            if (!fields.isEmpty()) {
                documents = documents.projection(fields);
            }
            long count = FORMAT_CSV.equals(format) ? writeCsv(documents, target, cancelled) : writeJson(documents, target, cancelled);
            operation.setMessage("Exported " + count + " document(s) to " + target);
        });
    }

    private static long writeJson(Iterable<Document> documents, File target, java.util.concurrent.atomic.AtomicBoolean cancelled) throws IOException {
        JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
        long count = 0;
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            for (Document document : documents) {
                if (cancelled.get()) {
                    break;
                }
                writer.write(document.toJson(settings));
                writer.write('\n');
                count++;
            }
        }
        return count;
    }

    /** The header is the union of the top-level fields, in the order they first appear. */
    private static long writeCsv(Iterable<Document> documents, File target, java.util.concurrent.atomic.AtomicBoolean cancelled) throws IOException {
        List<Document> rows = new ArrayList<>();
        Set<String> header = new LinkedHashSet<>();
        for (Document document : documents) {
            if (cancelled.get()) {
                break;
            }
            rows.add(document);
            header.addAll(document.keySet());
        }
        JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            printer.printRecord(header);
            for (Document row : rows) {
                List<String> values = new ArrayList<>();
                for (String field : header) {
                    Object value = row.get(field);
                    if (value == null) {
                        values.add("");
                    } else if (value instanceof Document nested) {
                        values.add(nested.toJson(settings));
                    } else if (value instanceof List<?> list) {
                        values.add(new Document("v", list).toJson(settings).replaceFirst("^\\{\\s*\"v\"\\s*:\\s*", "").replaceFirst("\\s*}$", ""));
                    } else {
                        values.add(value.toString());
                    }
                }
                printer.printRecord(values);
            }
        }
        return rows.size();
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return new JobDescriptor(this) {
            @Override
            public String getType() {
                return "ExportTask";
            }
        };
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
}
