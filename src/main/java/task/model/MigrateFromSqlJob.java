/*
 * Holds a migration's source SQL connection id, its target MongoDB connection, database and
 * insertion mode, and one entry per table with its column-to-field mapping. When executed, it
 * checks the target and source, opens an SQL client, and turns the entries into an ImportBatch
 * with one ImportUnit per table. The batch runs inside JobOperations.run, connecting through
 * JobOperations.connection and reporting progress and cancelling through the operation. Tables
 * saved without fields get their columns read at run time. duplicate copies the job field by field
 * rather than through a saved map.
 */
package task.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import app.veltavio.SqlSchemaReader;
import t3.task.feature.FeatureGate;
import t3.utils.export.ImportBatch;
import t3.utils.export.tasks.ImportTask;
import t3.utils.export.InsertionMode;
import t3.utils.export.units.FieldMapping;
import t3.utils.export.units.ImportUnit;
import t3.utils.export.units.RowConverter;
import t3.utils.export.units.TargetSpec;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;
import t3.veltavio.client.SqlClient;
import t3.veltavio.column.ColumnDefinition;
import t3.veltavio.column.TableSchema;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;

/**
 * A saved migration of SQL tables to MongoDB: the source SQL connection and one entry per table
 * with the collection it becomes (in the target database) and the column to field mapping.
 */
public class MigrateFromSqlJob extends ManagedJob {

    /** Where the tables come from: the saved SQL connection. */
    public static final class SourceInfo {
        /**
         * Only the id is kept; the connection itself is looked up in SqlConnectionStore when the
         * job is described or run.
         */
        private UUID connectionId;

        public UUID getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(UUID connectionId) {
            this.connectionId = connectionId;
        }
    }

    /** One table and the collection it becomes. */
    public static final class TableEntry {
        private final String catalog;
        private final String schema;
        private final String table;
        private String collection;
        /**
         * Mappings are held in their map form, so an entry keeps no FieldMapping object that a
         * caller could change later.
         */
        private final List<Map> fields = new ArrayList<>();

        /**
         * fields may be null, which leaves the entry without mappings; the columns are then read
         * from the table when the job runs.
         */
        public TableEntry(String catalog, String schema, String table, String collection, List<FieldMapping> fields) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.collection = collection;
            setFields(fields);
        }

        public String getCatalog() {
            return catalog;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public String getCollection() {
            return collection;
        }

        public void setCollection(String collection) {
            this.collection = collection;
        }

        /** The columns and the fields they become; empty for all columns with their default types. */
        public List<FieldMapping> getFields() {
            // Rebuilt from the stored maps on every call, so editing the returned list changes
            // nothing here; setFields is the way to store changes.
            List<FieldMapping> result = new ArrayList<>();
            fields.forEach(map -> result.add(FieldMapping.fromMap(map)));
            return result;
        }

        public void setFields(List<FieldMapping> mappings) {
            // Replaces rather than appends; null clears every mapping.
            fields.clear();
            if (mappings != null) {
                mappings.forEach(mapping -> fields.add(mapping.toMap()));
            }
        }

        /** E.g. "public.orders". */
        public String getQualifiedName() {
            // A non-blank schema wins over the catalog. Schema "public" gives "public.orders"; a
            // blank schema with catalog "shop" gives "shop.orders"; both blank give "orders".
            String container = schema != null && !schema.isBlank() ? schema : catalog;
            return container == null || container.isBlank() ? table : container + "." + table;
        }
    }

    private final SourceInfo sourceInfo = new SourceInfo();
    /**
     * getTables returns this list itself, so callers add and remove tables on it directly.
     */
    private final List<TableEntry> tables = new ArrayList<>();
    private UUID targetConnectionId;
    private String targetDatabase;
    /**
     * OVERWRITE_EXISTING is also what getInsertionMode returns when this is set to null.
     */
    private InsertionMode insertionMode = InsertionMode.OVERWRITE_EXISTING;

    public MigrateFromSqlJob(String name) {
        super(name);
    }

    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public List<TableEntry> getTables() {
        return tables;
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public void setTargetConnectionId(UUID targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode == null ? InsertionMode.OVERWRITE_EXISTING : insertionMode;
    }

    public void setInsertionMode(InsertionMode insertionMode) {
        this.insertionMode = insertionMode;
    }

    /** The columns of the table, each to a field of its name with the default type of its SQL type. */
    public static List<FieldMapping> readFields(SqlClient client, String catalog, String schema, String table) throws SQLException {
        TableSchema tableSchema = SqlSchemaReader.create(client, catalog, schema, table).readSchema();
        List<FieldMapping> fields = new ArrayList<>();
        for (Object item : tableSchema.getColumns()) {
            ColumnDefinition column = (ColumnDefinition) item;
            // The source and target field both take the column name. The SQL type name is kept,
            // and the target type is the default that RowConverter gives for the column's value
            // type.
            fields.add(new FieldMapping(column.getName(), column.getTypeName(), column.getName(),
                    RowConverter.defaultType(column.toValueType())));
        }
        return fields;
    }

    /** The import units of the tables; tables saved without columns get all their columns read now. */
    ImportBatch toImportBatch(SqlClient client) throws SQLException {
        List<ImportUnit> units = new ArrayList<>();
        for (TableEntry entry : tables) {
            List<FieldMapping> fields = entry.getFields();
            // An entry without saved mappings takes every column of the table as read through this
            // client now, so columns added since saving are included.
            if (fields.isEmpty()) {
                fields = readFields(client, entry.getCatalog(), entry.getSchema(), entry.getTable());
            }
            ImportUnit unit = new ImportUnit();
            // Every unit shares the job's source connection id, target connection, database and
            // insertion mode; only the table and the collection differ.
            unit.setSqlConnectionId(sourceInfo.getConnectionId());
            unit.setSourceCatalog(entry.getCatalog());
            unit.setSourceSchema(entry.getSchema());
            unit.setSourceTable(entry.getTable());
            unit.setFields(fields);
            unit.setTarget(new TargetSpec(targetConnectionId, targetDatabase, entry.getCollection(), getInsertionMode()));
            units.add(unit);
        }
        return new ImportBatch(units);
    }

    @Override
    public List getConnectionIds() {
        // Lists only the MongoDB target; the SQL source is not among these ids.
        return targetConnectionId == null ? List.of() : List.of(targetConnectionId);
    }

    @Override
    public ManagedJob duplicate() {
        // The constructor gives the copy a new id. Schedule and folder are carried over, while the
        // source link and run flags start fresh.
        MigrateFromSqlJob copy = new MigrateFromSqlJob(getName());
        // The schedule object itself is shared; its fields are final.
        copy.setLicenseTier(getLicenseTier());
        copy.setGroupId(getGroupId());
        copy.sourceInfo.setConnectionId(sourceInfo.getConnectionId());
        copy.targetConnectionId = targetConnectionId;
        copy.targetDatabase = targetDatabase;
        copy.insertionMode = insertionMode;
        for (TableEntry entry : tables) {
            // Each table becomes a new entry whose mappings are rebuilt through getFields, so the
            // copy's tables can change without touching these.
            copy.tables.add(new TableEntry(entry.getCatalog(), entry.getSchema(), entry.getTable(), entry.getCollection(),
                    entry.getFields()));
        }
        return copy;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.MIGRATION_FROM_SQL;
    }

    @Override
    public String getDescription() {
        // A deleted SQL connection drops the bracketed name. "Migration from SQL (name):
        // public.orders to sales" then reads "Migration from SQL: public.orders to sales".
        SqlConnection source = SqlConnectionStore.getInstance().find(sourceInfo.getConnectionId());
        List<String> names = new ArrayList<>();
        tables.forEach(entry -> names.add(entry.getQualifiedName()));
        return "Migration from SQL" + (source == null ? "" : " (" + source.getName() + ")") + ": " + String.join(", ", names)
                + " to " + (targetDatabase == null ? "(no database)" : targetDatabase);
    }

    @Override
    public void launchEditor(Connection connection) {
        // Needs both an idle task and an open window.
        if (isEditable() && AppWindow.getInstance() != null) {
            DataTabManager.getInstance().openMigrationFromSql(connection, this);
        }
    }

    /** Imports every table into its collection, one after the other. */
    @Override
    public void execute(boolean synchronous) {
        JobOperations.run(this, "Migration from SQL " + getName(), synchronous, (operation, cancelled) -> {
            // The target is checked before the SQL connection is opened, so a missing database
            // fails without touching the source.
            if (targetConnectionId == null || targetDatabase == null || targetDatabase.isBlank()) {
                throw new IllegalStateException("No target database is selected.");
            }
            SqlConnection settings = SqlConnectionStore.getInstance().find(sourceInfo.getConnectionId());
            if (settings == null) {
                throw new IllegalStateException("The SQL connection of this migration is no longer saved.");
            }
            // The client is opened on the thread doing the work and passed to
            // ImportUnit.rememberSession before the batch is built; toImportBatch reads columns
            // through it for tables without mappings.
            SqlClient client = SqlClient.open(settings, null);
            ImportUnit.rememberSession(client);
            ImportBatch batch = toImportBatch(client);
            // The context ties the batch to this run. MongoDB connections come from
            // JobOperations.connection, progress goes to the operation's subtitle and message, and
            // isCancelled reads the flag set by the cancel handler.
            long written = batch.run(new ImportTask.Context() {
                @Override
                public app.utils.connman.Connection connection(UUID id) throws Exception {
                    return JobOperations.connection(id);
                }

                @Override
                public void progress(String message, long documents) {
                    operation.setSubtitle(documents + " documents");
                    operation.setMessage(message);
                }

                @Override
                public boolean isCancelled() {
                    return cancelled.get();
                }
            });
            // Written after the batch returns, using the total it reported.
            operation.setMessage("Migrated " + tables.size() + " table(s), " + written + " documents, to " + targetDatabase);
        });
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "MigrationFromSqlTask");
    }
}
