/*
 * Holds the target of a migration to SQL, shared by all its units, and announces changes on two
 * listener lists. ExportSetting events go to the change listeners and cover the mode, connection,
 * folder, dialect, key mapping and mapping defaults. The target database name goes instead to the
 * target listeners, which ConstraintHolder registers for its editors. The getters for the dialect
 * and the mapping defaults fall back to defaults when the field is null.
 */
package t3.utils.sqlexport;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import t3.utils.sqlexport.mongomappings.MappingOptions;
import t3.veltavio.SqlFormat;

/**
 * The target of a migration to SQL, shared by all its units: a live database (SQL connection and
 * database name) or script files in a folder, the SQL dialect, the defaults of new mappings and
 * whether the settings preview is shown. Changes are told to the listeners.
 */
public class ExportSettings {

    /**
     * Defaults are a live export, the MySQL dialect, the user's home folder as the script folder,
     * and the preview shown.
     */
    private boolean exportToServer = true;
    private UUID targetConnectionId;
    private String targetDatabaseName;
    private String targetDirectory = System.getProperty("user.home");
    private SqlFormat sqlFormat = SqlFormat.MYSQL;
    private MappingOptions mappingDefaults = new MappingOptions();
    private boolean previewVisible = true;
    private transient List<Consumer<ExportSetting>> listeners;
    /**
     * Both lists are transient and created lazily by their accessors, so they work even while the
     * fields are null.
     */
    private transient List<Consumer<ExportTarget>> targetListeners;

    public boolean isExportToServer() {
        return exportToServer;
    }

    public void setExportToServer(boolean exportToServer) {
        // Fires only on an actual change, whereas the connection, directory and mapping-defaults
        // setters fire on every call, even when the value is the same.
        if (this.exportToServer != exportToServer) {
            this.exportToServer = exportToServer;
            fire(ExportSetting.ExportToServer);
        }
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    /** The SQL connection of the target (the same as {@link #getTargetConnectionId()}). */
    public UUID getConnectionId() {
        return targetConnectionId;
    }

    public void setTargetConnectionId(UUID targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
        fire(ExportSetting.TargetConnectionId);
    }

    public String getTargetDatabaseName() {
        return targetDatabaseName;
    }

    public void setTargetDatabaseName(String targetDatabaseName) {
        this.targetDatabaseName = targetDatabaseName;
        // Goes to the target listeners, not the change listeners, so a listener added with
        // addChangeListener does not hear it. It reaches every unit editor that registered through
        // ConstraintHolder.
        targetListeners().forEach(listener -> listener.accept(ExportTarget.TargetDatabase));
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
        fire(ExportSetting.TargetDirectoryPath);
    }

    public SqlFormat getSqlFormat() {
        // Null falls back to MySQL, so this getter never returns a null dialect.
        return sqlFormat == null ? SqlFormat.MYSQL : sqlFormat;
    }

    /** The SQL dialect (the same as {@link #getSqlFormat()}). */
    public SqlFormat getFormat() {
        return getSqlFormat();
    }

    public void setSqlFormat(SqlFormat sqlFormat) {
        if (this.sqlFormat != sqlFormat) {
            // Storing null still fires, and getSqlFormat then reports MySQL.
            this.sqlFormat = sqlFormat;
            fire(ExportSetting.TargetSqlFormat);
        }
    }

    public MappingOptions getMappingDefaults() {
        // When none is set, a new MappingOptions is returned on each call and is not stored in the
        // field.
        return mappingDefaults == null ? new MappingOptions() : mappingDefaults;
    }

    public void setMappingDefaults(MappingOptions mappingDefaults) {
        this.mappingDefaults = mappingDefaults;
        fire(ExportSetting.MappingDefaults);
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public void setPreviewVisible(boolean previewVisible) {
        // No listener is told about this change.
        this.previewVisible = previewVisible;
    }

    /** Tells the listeners that the key mapping options of a unit changed. */
    public void keyMappingChanged() {
        // Fires even though no field of these settings changes.
        fire(ExportSetting.KeyMapping);
    }

    public void addChangeListener(Consumer<ExportSetting> listener) {
        listeners().add(listener);
    }

    public void removeChangeListener(Consumer<ExportSetting> listener) {
        listeners().remove(listener);
    }

    /**
     * Package-private, for ConstraintHolder, which adds the same listener both here and to its own
     * list.
     */
    void addTargetListener(Consumer<ExportTarget> listener) {
        targetListeners().add(listener);
    }

    void removeTargetListener(Consumer<ExportTarget> listener) {
        targetListeners().remove(listener);
    }

    private void fire(ExportSetting setting) {
        // Delivers on the calling thread over a snapshot of the copy-on-write list, so a listener
        // may remove itself while it is being told.
        listeners().forEach(listener -> listener.accept(setting));
    }

    /**
     * Synchronized so that two threads cannot each create a list and lose a registration.
     */
    private synchronized List<Consumer<ExportSetting>> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    private synchronized List<Consumer<ExportTarget>> targetListeners() {
        if (targetListeners == null) {
            targetListeners = new CopyOnWriteArrayList<>();
        }
        return targetListeners;
    }
}
