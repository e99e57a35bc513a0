package task.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import t3.sharing.TaskKind;
import t3.task.feature.FeatureGate;
import t3.utils.export.ImportJob;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A saved JSON import: the settings of the import (files, target collections, insertion mode), run
 * by the window's import runner.
 */
public class JsonImportJob extends ManagedJob {

    /** The connection the documents are imported into. */
    public static final class Options {
        private final UUID connectionId;

        Options(UUID connectionId) {
            this.connectionId = connectionId;
        }

        public UUID getConnectionId() {
            return connectionId;
        }
    }

    private final Map settings;
    private UUID projectId;

    /**
     * @param settings the settings of the import job, as ImportJob.getSettings() gives them
     */
    public JsonImportJob(String name, Map settings) {
        super(name);
        this.settings = settings == null ? new HashMap() : new HashMap(settings);
    }

    protected JsonImportJob(Map map) {
        super(map);
        Object saved = map.get("settings");
        this.settings = saved instanceof Map savedSettings ? new HashMap(savedSettings) : new HashMap();
        this.projectId = JobOperations.uuid(map.get("projectId"));
    }

    /** A new import job built from the saved settings, ready to run. */
    public ImportJob createJob() {
        return ImportJob.fromSettings(settings);
    }

    public Options getOptions() {
        return new Options(createJob().getTargetConnectionId());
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
        map.put("projectId", projectId == null ? null : projectId.toString());
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        Map map = toMap();
        map.remove("id");
        return new JsonImportJob(map);
    }

    @Override
    public ManagedJob getSource() {
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.JSON_IMPORT;
    }

    @Override
    public TaskKind getStatusType() {
        return getTaskType();
    }

    @Override
    public String getDescription() {
        return "JSON import: " + getName();
    }

    @Override
    public List getConnectionIds() {
        UUID target = getOptions().getConnectionId();
        return target == null ? List.of() : List.of(target);
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openJsonImport(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        markStarted();
        try {
            AppWindow.getInstance().runImportJob(createJob(), synchronous);
        } finally {
            markFinished();
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return new JobDescriptor(this) {
            @Override
            public String getType() {
                return "JsonImportTask";
            }
        };
    }
}
