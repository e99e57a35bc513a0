/*
 * Saved task that wraps the settings map of an ImportJob, persisted under "settings" together with
 * an optional task-list folder id. getImportJob and the newImportJob hook that SettingsImportJob
 * calls both build an ImportJob from that map through ImportJob.fromSettings, so the map is the
 * only state the import keeps.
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
 * A saved import from another collection: the settings of the import (source and target
 * collections, insertion mode), run by the window's import runner.
 */
public class CollectionImportJob extends SettingsImportJob {

    private final Map settings;
    private UUID folderId;

    /**
     * @param settings the settings of the import job, as ImportJob.getSettings() gives them
     */
    public CollectionImportJob(String name, Map settings) {
        super(name);
        // Both constructors pass the incoming map through copy before keeping it, the map-form
        // constructor included.
        this.settings = copy(settings);
    }

    protected CollectionImportJob(Map map) {
        super(map);
        this.settings = copy(map.get("settings"));
        this.folderId = JobOperations.uuid(map.get("folderId"));
    }

    /** A new import job built from the saved settings. */
    public ImportJob getImportJob() {
        return ImportJob.fromSettings(settings);
    }

    @Override
    ImportJob newImportJob() {
        return getImportJob();
    }

    /** The task list folder the task is saved in, or null for the top level. */
    public UUID getFolderId() {
        return folderId;
    }

    public void setFolderId(UUID folderId) {
        this.folderId = folderId;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("settings", settings);
        // The folder id is written in its string form, and a null id is written as null.
        map.put("folderId", folderId == null ? null : folderId.toString());
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        // The copy is rebuilt from the map form without the id, so it carries the same settings
        // and folder.
        return new CollectionImportJob(toMapWithoutId());
    }

    @Override
    public ManagedJob getSource() {
        // Falls back to this job when the parent class reports no source.
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.COLLECTION_IMPORT;
    }

    @Override
    public String getDescription() {
        // Unlike the file imports, the description is built from the task name, not from the
        // settings.
        return "Import from another collection: " + getName();
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openCollectionImport(connection, this);
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "CollectionImportTask");
    }
}
