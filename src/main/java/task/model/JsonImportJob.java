/*
 * Holds a JSON import's settings map and its project id, and builds an ImportJob from those
 * settings whenever one is needed. Saving goes through toMap, which adds the settings and project
 * id to the fields of ManagedJob; the map constructor reads them back. duplicate relies on that
 * round trip.
 */
package task.model;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.export.ImportJob;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A saved JSON import: the settings of the import (files, target collections, insertion mode), run
 * by the window's import runner.
 */
public class JsonImportJob extends SettingsImportJob {

    private final Map settings;
    private UUID projectId;

    /**
     * @param settings the settings of the import job, as ImportJob.getSettings() gives them
     */
    public JsonImportJob(String name, Map settings) {
        super(name);
        this.settings = copy(settings);
    }

    protected JsonImportJob(Map map) {
        super(map);
        this.settings = copy(map.get("settings"));
        // projectId may be saved as a UUID or a string; an absent one leaves the task at the top
        // level.
        this.projectId = JobOperations.uuid(map.get("projectId"));
    }

    /** A new import job built from the saved settings, ready to run. */
    public ImportJob createJob() {
        return ImportJob.fromSettings(settings);
    }

    @Override
    ImportJob newImportJob() {
        return createJob();
    }

    /** The task list folder (project) the task is saved in, or null for the top level. */
    public UUID getProjectId() {
        return projectId;
    }

    public void setProjectId(UUID projectId) {
        this.projectId = projectId;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("settings", settings);
        // Written as a string, which the map constructor reads back through JobOperations.uuid.
        map.put("projectId", projectId == null ? null : projectId.toString());
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        // Built from the saved map without its id, so the copy gets a new random id while keeping
        // the settings, schedule and folder.
        return new JsonImportJob(toMapWithoutId());
    }

    @Override
    public ManagedJob getSource() {
        // A task that is not a working copy counts as its own source.
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.JSON_IMPORT;
    }

    @Override
    public String getDescription() {
        return "JSON import: " + getName();
    }

    @Override
    public void launchEditor(Connection connection) {
        // A running task does not open in the editor.
        if (isEditable()) {
            DataTabManager.getInstance().openJsonImport(connection, this);
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "JsonImportTask");
    }
}
