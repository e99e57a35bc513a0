/*
 * Holds one source collection of a migration to SQL, together with its table mapping, its drop
 * rule and its script file name. The target database and dialect are not stored here but delegated
 * to the migration's shared ExportSettings. Change listeners are registered both here and on those
 * settings, so a single listener hears this unit's file name changes and also the database name
 * shared by all units. RunningExport reads the mapping, the names and the settings from it when
 * exporting.
 */
package t3.utils.sqlexport;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import t3.utils.sqlexport.mongomappings.ConstraintSpec;
import t3.utils.sqlexport.mongomappings.TableMapping;
import task.model.MigrateToSqlJob;

/**
 * One unit of a migration to SQL: a source collection, its mapping to tables, what happens to
 * existing tables, and the script file it is written to when the target is a folder. The target
 * database and dialect are the migration's ({@link #getSettings()}).
 */
public class ConstraintHolder {

    /**
     * Owner of the shared settings. getSettings, the target database accessors and the listener
     * methods all call through it, so it must not be null.
     */
    private final MigrateToSqlJob config;
    private UUID sourceConnectionId;
    private String databaseName;
    private String collectionName;
    private String targetFileName;
    private TableMapping mapping;
    /**
     * Final and created here, so getConstraint always returns the same object, and changes to it
     * are made on that object in place.
     */
    private final ConstraintSpec constraint = new ConstraintSpec();
    /**
     * Transient and created lazily by listeners(), so it works even while the field is null.
     */
    private transient List<Consumer<ExportTarget>> listeners;

    public ConstraintHolder(MigrateToSqlJob config, UUID sourceConnectionId, String databaseName, String collectionName) {
        this.config = config;
        this.sourceConnectionId = sourceConnectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        // The default is a relative name. When writing a script, RunningExport resolves relative
        // names against the target directory in the settings.
        this.targetFileName = collectionName == null ? "export.sql" : TableMapping.sanitize(collectionName) + ".sql";
    }

    /** The migration the unit belongs to. */
    public MigrateToSqlJob getConfig() {
        return config;
    }

    public ExportSettings getSettings() {
        return config.getTarget();
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(UUID sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }

    /** True when the source collection is known. */
    public boolean hasSourceDatabase() {
        return databaseName != null && collectionName != null;
    }

    /** Identifies the source collection (connection, database and collection) for stored options. */
    public UUID getSourceId() {
        // Name-based UUID of "connection/database/collection", so the same source gives the same
        // id on every call and every run. Null parts become the text "null" in the key, as in
        // "null/shop/orders".
        return UUID.nameUUIDFromBytes((sourceConnectionId + "/" + databaseName + "/" + collectionName).getBytes(StandardCharsets.UTF_8));
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /** The source database (the catalog the collection is in). */
    public String getCatalog() {
        return databaseName;
    }

    /** The source collection. */
    public String getSchema() {
        return collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
        // Only this unit's own listeners hear TargetFilePath, and the shared settings are left
        // unchanged.
        listeners().forEach(listener -> listener.accept(ExportTarget.TargetFilePath));
    }

    public String getTargetDatabaseName() {
        return getSettings().getTargetDatabaseName();
    }

    public void setTargetDatabaseName(String name) {
        // Writes the shared settings, so the name changes for every unit of the migration, and the
        // settings send TargetDatabase to the target listeners of all units.
        getSettings().setTargetDatabaseName(name);
    }

    public TableMapping getMapping() {
        return mapping;
    }

    public TableMapping getTableMapping() {
        return mapping;
    }

    public void setMapping(TableMapping mapping) {
        this.mapping = mapping;
    }

    /** True once the unit has a mapping that can be exported. */
    public boolean isTerminalType() {
        // Needs both a mapping and an included root source, so a mapping whose root is excluded
        // leaves the unit not exportable.
        return mapping != null && mapping.getRootSource().isIncluded();
    }

    /** What happens to existing tables of the same names. */
    public ConstraintSpec getConstraint() {
        return constraint;
    }

    public String getName() {
        // Null parts show as the text "null", as in "null.orders".
        return databaseName + "." + collectionName;
    }

    public void addChangeListener(Consumer<ExportTarget> listener) {
        // Registers the listener on both lists, so it hears TargetFilePath from this unit and
        // TargetDatabase from the settings. Removing it needs the same instance to undo both
        // registrations.
        listeners().add(listener);
        getSettings().addTargetListener(listener);
    }

    public void removeChangeListener(Consumer<ExportTarget> listener) {
        listeners().remove(listener);
        getSettings().removeTargetListener(listener);
    }

    /**
     * Synchronized lazy creation, so two threads cannot each create a list and lose a
     * registration. The copy-on-write list lets listeners be added or removed while an event is
     * being delivered.
     */
    private synchronized List<Consumer<ExportTarget>> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    @Override
    public String toString() {
        return getName();
    }
}
