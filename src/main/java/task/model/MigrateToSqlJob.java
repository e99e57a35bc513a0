/*
 * Holds a saved migration of source collections into SQL and runs it. The one ExportSettings
 * target is handed to every unit's TableMapping, so setFormat and readResolve point the mappings
 * at it again after the dialect changes or the job is read back. addUnit keeps at most one unit
 * per source connection, database and collection, and duplicate rebuilds its copy through addUnit.
 * execute opens the SQL database once when exporting to a server, exports the units in list order,
 * samples a mapping for any unit that has none, and closes the database in a finally block.
 */
package task.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.DocumentSampler;
import t3.utils.sqlexport.ExportSettings;
import t3.utils.sqlexport.RunningExport;
import t3.utils.sqlexport.mongomappings.MappingOptions;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;
import t3.veltavio.SqlFormat;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import t3.veltavio.db.SqlDatabase;

/**
 * A saved migration of collections to SQL: the target (a live database or a folder of scripts),
 * the SQL dialect, and one unit per collection with its mapping to tables.
 */
public class MigrateToSqlJob extends ManagedJob {

    /**
     * Passed by reference to every unit's mapping through setTarget. It is final, and duplicate
     * copies its fields into the copy's own instance instead of sharing it.
     */
    private final ExportSettings target = new ExportSettings();
    /**
     * Kept in insertion order, which is the order execute exports them in.
     */
    private final List<ConstraintHolder> units = new ArrayList<>();

    public MigrateToSqlJob(String name) {
        super(name);
    }

    /** The target of the migration (its SQL connection, database, folder and dialect). */
    public ExportSettings getTarget() {
        return target;
    }

    /** The target, as the tab manager asks for its connection id. */
    public ExportSettings getTargetInfo() {
        return target;
    }

    /** The defaults of new mappings. */
    public MappingOptions getOptions() {
        return target.getMappingDefaults();
    }

    /** The units, one per source collection. */
    public List<ConstraintHolder> getColumnMappings() {
        return units;
    }

    /** Adds a unit for the collection; the one already there for it is returned instead. */
    public ConstraintHolder addUnit(UUID connectionId, String database, String collection) {
        for (ConstraintHolder unit : units) {
            // A match needs a source database, equal database and collection names, and an equal
            // connection id. Objects.equals lets two null ids match. A unit without a source
            // database never matches, so a new unit is added beside it.
            if (unit.hasSourceDatabase() && unit.getDatabaseName().equals(database) && unit.getCollectionName().equals(collection)
                    && java.util.Objects.equals(unit.getSourceConnectionId(), connectionId)) {
                return unit;
            }
        }
        // The unit gets this job as its owner through its constructor.
        ConstraintHolder unit = new ConstraintHolder(this, connectionId, database, collection);
        units.add(unit);
        return unit;
    }

    public void removeUnit(ConstraintHolder unit) {
        units.remove(unit);
    }

    public SqlFormat getFormat() {
        return target.getSqlFormat();
    }

    public void setFormat(SqlFormat format) {
        // Every existing mapping is pointed at the target again so it picks up the new dialect. A
        // unit without a mapping gets the target later, when execute builds one for it.
        target.setSqlFormat(format);
        for (ConstraintHolder unit : units) {
            if (unit.getMapping() != null) {
                unit.getMapping().setTarget(target);
            }
        }
    }

    @Override
    public List getConnectionIds() {
        // Gives the distinct source connection ids in unit order and skips null ids. The target
        // SQL connection is not included.
        List<UUID> ids = new ArrayList<>();
        for (ConstraintHolder unit : units) {
            if (unit.getSourceConnectionId() != null && !ids.contains(unit.getSourceConnectionId())) {
                ids.add(unit.getSourceConnectionId());
            }
        }
        return ids;
    }

    @Override
    public ManagedJob duplicate() {
        // The copy keeps the name, the schedule held as its LicenseTier, and its folder (group
        // id).
        MigrateToSqlJob copy = new MigrateToSqlJob(getName());
        copy.setLicenseTier(getLicenseTier());
        copy.setGroupId(getGroupId());
        ExportSettings to = copy.target;
        to.setExportToServer(target.isExportToServer());
        to.setTargetConnectionId(target.getTargetConnectionId());
        to.setTargetDatabaseName(target.getTargetDatabaseName());
        to.setTargetDirectory(target.getTargetDirectory());
        to.setSqlFormat(target.getSqlFormat());
        to.setMappingDefaults(target.getMappingDefaults().copy());
        for (ConstraintHolder unit : units) {
            // Each unit is recreated through addUnit, then its file name, drop behaviour and
            // mapping are carried over. A unit with no mapping stays without one and gets a
            // sampled mapping at run time.
            ConstraintHolder added = copy.addUnit(unit.getSourceConnectionId(), unit.getDatabaseName(), unit.getCollectionName());
            added.setTargetFileName(unit.getTargetFileName());
            added.getConstraint().setDropBehavior(unit.getConstraint().getDropBehavior());
            added.setMapping(unit.getMapping() == null ? null : unit.getMapping().copy());
        }
        return copy;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.MIGRATION_TO_SQL;
    }

    @Override
    public String getDescription() {
        List<String> names = new ArrayList<>();
        units.forEach(unit -> names.add(unit.getName()));
        // With server export the place is the SQL connection name, plus " / database" when a
        // database is set. Otherwise it is the target directory. Example: units orders and users
        // sent to a connection named Local with database shop give "Migration to SQL (dialect):
        // orders, users to Local / shop".
        String where = target.isExportToServer()
                ? describeConnection() + (target.getTargetDatabaseName() == null ? "" : " / " + target.getTargetDatabaseName())
                : target.getTargetDirectory();
        return "Migration to SQL (" + target.getSqlFormat().getDescription() + "): " + String.join(", ", names) + " to " + where;
    }

    private String describeConnection() {
        // The connection is looked up by id in the saved store on each call, so a deleted
        // connection shows as "(no SQL connection)".
        SqlConnection connection = SqlConnectionStore.getInstance().find(target.getTargetConnectionId());
        return connection == null ? "(no SQL connection)" : connection.getName();
    }

    @Override
    public void launchEditor(Connection connection) {
        // Does nothing for a job that isn't editable or when no main window exists.
        if (isEditable() && AppWindow.getInstance() != null) {
            DataTabManager.getInstance().openMigrationToSql(connection, this);
        }
    }

    /**
     * Runs every unit: a unit without a mapping gets one made from sample documents with the
     * migration's defaults. The first unit that fails stops the run.
     */
    @Override
    public void execute(boolean synchronous) {
        JobOperations.run(this, "Migration to SQL " + getName(), synchronous, (operation, cancelled) -> {
            // Stays null for an export to a script folder, and RunningExport.run then receives
            // null as the database.
            SqlDatabase database = null;
            if (target.isExportToServer()) {
                SqlConnection settings = SqlConnectionStore.getInstance().find(target.getTargetConnectionId());
                // The run fails before any unit is exported when the saved connection id no longer
                // resolves.
                if (settings == null) {
                    throw new IllegalStateException("The SQL connection of this migration is no longer saved.");
                }
                // Opened once and shared by all units. The finally block below closes it whether
                // the run succeeds, fails or is cancelled.
                database = new SqlDatabase(SqlClient.open(settings, null));
            }
            try {
                List<String> results = new ArrayList<>();
                for (ConstraintHolder unit : units) {
                    // Cancellation is checked only between units, so a unit already exporting runs
                    // to its end. The closing message lists only the units that finished.
                    if (cancelled.get()) {
                        break;
                    }
                    app.utils.connman.Connection source = JobOperations.connection(unit.getSourceConnectionId());
                    if (unit.getMapping() == null) {
                        // Infers the schema from 50 sample documents of the source collection.
                        DocumentSampler sampler = DocumentSampler.sample(source, unit.getDatabaseName(), unit.getCollectionName(), 50);
                        // The mapping is built from the sampled schema with the migration's
                        // default options and stored on the unit, so a later run reuses it and
                        // skips sampling.
                        TableMapping mapping = new TableMapping(unit.getCollectionName(),
                                (t3.utils.sqlexport.model.ExportFieldList) sampler.getSchema().getType(), getOptions(), 0);
                        mapping.setTarget(target);
                        unit.setMapping(mapping);
                    }
                    operation.setMessage("Exporting " + unit.getName());
                    // The export reports its error in the result instead of throwing. It is
                    // rethrown here with the unit name, which stops the remaining units while the
                    // finally block still closes the database.
                    RunningExport export = RunningExport.run(unit, database, source, List.of());
                    if (export.getError() != null) {
                        throw new IllegalStateException(unit.getName() + ": " + export.getError().getMessage(), export.getError());
                    }
                    File script = export.getScriptFile();
                    // A script file, when one is produced, becomes the operation's file. A later
                    // unit's file replaces an earlier one's.
                    if (script != null) {
                        operation.setFile(script);
                    }
                    results.add(unit.getName());
                }
                operation.setMessage("Migrated " + String.join(", ", results) + " to SQL");
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        });
    }

    /** After reading a saved migration: the mappings use its SQL format again. */
    private Object readResolve() {
        // Java serialization calls this after reading the object. The loop links each mapping back
        // to this job's target, so they share it again, and returning this keeps the read
        // instance.
        for (ConstraintHolder unit : units) {
            if (unit.getMapping() != null) {
                unit.getMapping().setTarget(target);
            }
        }
        return this;
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "MigrationToSqlTask");
    }
}
