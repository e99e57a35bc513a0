/*
 * Stores the import batch settings as a private map and rebuilds an ImportBatch from it whenever
 * the base class asks for an import job. The map is written by toMap under the key "config" and
 * read back by the map constructor. duplicate uses that same path through toMapWithoutId.
 */
package task.model;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.export.ImportBatch;
import t3.utils.export.ImportJob;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A saved import from a SQL database: the settings of the import batch (source tables, target
 * collection, mapping), run by the window's import runner.
 */
public class SqlImportJob extends SettingsImportJob {

    private final Map config;

    /**
     * @param config the settings of the import batch, as ImportBatch.toConfig() gives them
     */
    public SqlImportJob(String name, Map config) {
        super(name);
        // The caller's map is copied, so later changes to it don't reach the saved settings, and a
        // missing map becomes an empty one.
        this.config = copy(config);
    }

    protected SqlImportJob(Map map) {
        super(map);
        // Reads back the entry that toMap writes under "config".
        this.config = copy(map.get("config"));
    }

    /** A new import batch built from the saved settings, ready to run. */
    public ImportBatch getImportBatch() {
        // Returns a new batch on every call, so changes made to a returned batch are not kept in
        // the job.
        return ImportBatch.fromConfig(config);
    }

    @Override
    ImportJob newImportJob() {
        return getImportBatch();
    }

    /** The id of the saved task this one was made from (its own id when it is the saved task). */
    public UUID getJobId() {
        return getSource() != null ? getSource().getId() : getId();
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        // The job's own map is stored, not a copy, so whoever holds the result shares it with this
        // job.
        map.put("config", config);
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        // Goes through the map form and the map constructor, so the copy reads the same settings
        // without this job's id.
        return new SqlImportJob(toMapWithoutId());
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.SQL_IMPORT;
    }

    @Override
    public String getDescription() {
        return "SQL import: " + getName();
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openSqlImport(connection, this);
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "SqlImportTask");
    }
}
