/*
 * Describes one SQL-table-to-collection import and runs it. The unit checks its settings and gets
 * a SQL session from the shared cache or opens one. It then streams the table's rows through
 * DocumentSourceConfig, applies the target's field masks and writes each document with a
 * DocumentInserter. toMap and fromMap give the saved form, and copy goes through them to make an
 * independent unit. The static session cache is shared by all units and is keyed by the saved SQL
 * connection's id.
 */
package t3.utils.export.units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;


import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMask;
import t3.utils.convert.document.source.DocumentSourceConfig;
import t3.utils.export.DocumentInserter;
import t3.utils.export.InsertionMode;
import t3.utils.export.tasks.ImportTask;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;

/**
 * Imports one SQL table into a collection: the SQL connection, catalog, schema and table read, the
 * columns imported (with their field names and types), the conversion options and the target.
 */
public class ImportUnit implements ImportTask {

    /** The SQL sessions open in tabs, by the id of their saved connection. */
    private static final Map<UUID, SqlClient> SESSIONS = new ConcurrentHashMap<>();

    private UUID sqlConnectionId;
    private String sourceCatalog;
    private String sourceSchema;
    private String sourceTable;
    /**
     * Holds FieldMapping elements; toMap casts each element to that type.
     */
    private List fields;
    /**
     * A new unit always has options and a target, the target with no connection, database or
     * collection and OVERWRITE_EXISTING.
     */
    private UnitOptions options = new UnitOptions();
    private TargetSpec target = new TargetSpec(null, null, null, InsertionMode.OVERWRITE_EXISTING);

    /** Lets imports started later use a SQL session that is open now. */
    public static void rememberSession(SqlClient client) {
        // A later session for the same saved connection replaces the cached one.
        if (client != null && client.getSettings() != null) {
            SESSIONS.put(client.getSettings().getId(), client);
        }
    }

    /** The open session of the saved SQL connection, else a new one (for a connection without password). */
    static SqlClient session(UUID id) throws Exception {
        // A cached session that is no longer open is replaced by a new one.
        SqlClient open = SESSIONS.get(id);
        if (open != null && open.isOpen()) {
            return open;
        }
        Object saved = ConnectionManager.getInstance().findConnection(id);
        if (!(saved instanceof SqlConnection settings)) {
            throw new IllegalStateException("The SQL connection of this import is no longer saved.");
        }
        // The new session is cached, so later imports of the same connection reuse it while it
        // stays open.
        SqlClient client = SqlClient.open(settings, null);
        SESSIONS.put(id, client);
        return client;
    }

    public UUID getSqlConnectionId() {
        return sqlConnectionId;
    }

    public void setSqlConnectionId(UUID sqlConnectionId) {
        this.sqlConnectionId = sqlConnectionId;
    }

    public String getSourceCatalog() {
        return sourceCatalog;
    }

    public void setSourceCatalog(String sourceCatalog) {
        this.sourceCatalog = sourceCatalog;
    }

    public String getSourceSchema() {
        return sourceSchema;
    }

    public void setSourceSchema(String sourceSchema) {
        this.sourceSchema = sourceSchema;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(String sourceTable) {
        this.sourceTable = sourceTable;
    }

    /** The imported columns ({@link FieldMapping}); null while no table's fields were chosen. */
    public List getFields() {
        return fields;
    }

    public void setFields(List fields) {
        // Stores a copy, so later changes to the caller's list don't reach the unit.
        this.fields = fields == null ? null : new ArrayList(fields);
    }

    public UnitOptions getOptions() {
        return options;
    }

    public TargetSpec getTarget() {
        return target;
    }

    public void setTarget(TargetSpec target) {
        this.target = target;
    }

    @Override
    public UUID getTargetConnectionId() {
        // These target getters all read through target, so target must never be set to null.
        return target.getConnectionId();
    }

    public String getTargetDatabase() {
        return target.getDatabase();
    }

    public String getTargetCollection() {
        return target.getCollection();
    }

    public InsertionMode getInsertionMode() {
        return target.getInsertionMode();
    }

    /** What the import does, one line per part, for the task header. */
    public List<SummaryEntry> getSummaryEntries(Connection targetConnection) {
        List<SummaryEntry> entries = new ArrayList<>();
        // Example: with catalog shop, schema sales and table orders, this reads "Source table:
        // sales.orders".
        entries.add(new SummaryEntry("Source table: " + (sourceTable == null ? "none selected" : sourceName())));
        // Prefixes the connection's name and " > " when the target connection is known.
        String where = targetConnection == null ? "" : targetConnection.getConfig().getName() + " > ";
        entries.add(new SummaryEntry("Target collection: " + (getTargetCollection() == null ? "none selected"
                : where + getTargetDatabase() + "." + getTargetCollection())));
        entries.add(new SummaryEntry((fields == null ? 0 : fields.size()) + " columns imported, "
                + getInsertionMode().toLongDescription().toLowerCase()));
        return entries;
    }

    private String sourceName() {
        // Schema wins over catalog. Example: catalog shop, schema sales and table orders give
        // sales.orders. With a blank schema they give shop.orders, and with both blank just
        // orders.
        String container = sourceSchema != null && !sourceSchema.isBlank() ? sourceSchema : sourceCatalog;
        return container == null || container.isBlank() ? sourceTable : container + "." + sourceTable;
    }

    @Override
    public String getLabel() {
        return sourceName() + " to " + getTargetDatabase() + "." + getTargetCollection();
    }

    /** A copy that later edits of this unit don't change. */
    public ImportUnit copy() {
        // Copies through the saved map, so the field mappings, options and target are rebuilt
        // rather than shared.
        return fromMap(toMap());
    }

    @Override
    public long run(Context context) throws Exception {
        // All checks run before a session is opened or anything is written, so a bad unit changes
        // nothing.
        if (sqlConnectionId == null || sourceTable == null) {
            throw new IllegalStateException("No source SQL table selected");
        }
        if (fields == null || fields.isEmpty()) {
            throw new IllegalStateException("No columns selected for " + sourceName());
        }
        if (getTargetDatabase() == null || getTargetCollection() == null) {
            throw new IllegalStateException("No target collection selected");
        }
        // Throws IllegalStateException when the saved SQL connection no longer exists.
        SqlClient client = session(sqlConnectionId);
        Connection connection = context.connection(getTargetConnectionId());
        DocumentInserter inserter = new DocumentInserter(
                connection.getDatabase(getTargetDatabase()).getCollection(getTargetCollection()), getInsertionMode());
        // prepare is called once before the first document is added.
        inserter.prepare();
        // Every document gets all masks of the target's masking unit, in list order, before it is
        // inserted.
        List masks = target.getMaskingUnit().getMaskedFieldList();
        // A one-element array lets the lambda increase the count.
        long[] read = {0};
        DocumentSourceConfig source = new DocumentSourceConfig(client, sourceCatalog, sourceSchema, sourceTable, fields,
                options, 0);
        source.read(document -> {
            for (Object mask : masks) {
                ((FieldMask) mask).applyTo(document);
            }
            inserter.add(document);
            // Reports at every thousandth row read: 1000, 2000 and so on. A run of 2500 rows
            // reports twice.
            if (++read[0] % 1000 == 0) {
                context.progress("Importing " + getLabel(), read[0]);
            }
        }, context::isCancelled);
        // Flushed before the written count is read, so the total includes the last partial batch.
        inserter.flush();
        if (source.getSkipped() > 0) {
            // Skipped rows are reported once at the end, together with the written total.
            context.progress(source.getSkipped() + " rows of " + sourceName() + " were skipped", inserter.getWritten());
        }
        return inserter.getWritten();
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        // Marks the saved map as a SQL import.
        map.put("kind", "sql");
        map.put("sqlConnectionId", sqlConnectionId == null ? null : sqlConnectionId.toString());
        map.put("sourceCatalog", sourceCatalog);
        map.put("sourceSchema", sourceSchema);
        map.put("sourceTable", sourceTable);
        // The fields key is omitted when no fields were chosen, so fromMap leaves fields null.
        if (fields != null) {
            List saved = new ArrayList();
            for (Object field : fields) {
                saved.add(((FieldMapping) field).toMap());
            }
            map.put("fields", saved);
        }
        map.put("options", options.toMap());
        map.put("target", target.toMap());
        return map;
    }

    public static ImportUnit fromMap(Map map) {
        ImportUnit unit = new ImportUnit();
        Object id = map.get("sqlConnectionId");
        // The id is saved as text and parsed back; a missing id stays null.
        unit.sqlConnectionId = id == null ? null : UUID.fromString(id.toString());
        unit.sourceCatalog = (String) map.get("sourceCatalog");
        unit.sourceSchema = (String) map.get("sourceSchema");
        unit.sourceTable = (String) map.get("sourceTable");
        Object saved = map.get("fields");
        // Each element must be a map in FieldMapping's saved form.
        if (saved instanceof List<?> list) {
            List fields = new ArrayList();
            for (Object field : list) {
                fields.add(FieldMapping.fromMap((Map) field));
            }
            unit.fields = fields;
        }
        // Options are always read from the map, whatever the options entry holds.
        unit.options = UnitOptions.fromMap((Map) map.get("options"));
        // A missing or non-map target entry keeps the default target.
        if (map.get("target") instanceof Map targetMap) {
            unit.target = TargetSpec.fromMap(targetMap);
        }
        return unit;
    }

}
