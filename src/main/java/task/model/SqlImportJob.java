package task.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import t3.sharing.TaskKind;
import t3.task.feature.FeatureGate;
import t3.utils.export.ImportBatch;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A saved import from a SQL database: the settings of the import batch (source tables, target
 * collection, mapping), run by the window's import runner.
 */
public class SqlImportJob extends ManagedJob {

    /** The MongoDB connection the rows are imported into. */
    public static final class Options {
        private final UUID connectionId;

        Options(UUID connectionId) {
            this.connectionId = connectionId;
        }

        public UUID getConnectionId() {
            return connectionId;
        }
    }

    private final Map config;

    /**
     * @param config the settings of the import batch, as ImportBatch.toConfig() gives them
     */
    public SqlImportJob(String name, Map config) {
        super(name);
        this.config = config == null ? new HashMap() : new HashMap(config);
    }

    protected SqlImportJob(Map map) {
        super(map);
        Object saved = map.get("config");
        this.config = saved instanceof Map savedConfig ? new HashMap(savedConfig) : new HashMap();
    }

    /** A new import batch built from the saved settings, ready to run. */
    public ImportBatch getImportBatch() {
        return ImportBatch.fromConfig(config);
    }

    /** The id of the saved task this one was made from (its own id when it is the saved task). */
    public UUID getJobId() {
        return getSource() != null ? getSource().getId() : getId();
    }

    public Options getOptions() {
        return new Options(getImportBatch().getTargetConnectionId());
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("config", config);
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        Map map = toMap();
        map.remove("id");
        return new SqlImportJob(map);
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.SQL_IMPORT;
    }

    @Override
    public TaskKind getStatusType() {
        return getTaskType();
    }

    @Override
    public String getDescription() {
        return "SQL import: " + getName();
    }

    @Override
    public List getConnectionIds() {
        UUID target = getOptions().getConnectionId();
        return target == null ? List.of() : List.of(target);
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openSqlImport(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        markStarted();
        try {
            AppWindow.getInstance().runImportJob(getImportBatch(), synchronous);
        } finally {
            markFinished();
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return new JobDescriptor(this) {
            @Override
            public String getType() {
                return "SqlImportTask";
            }
        };
    }
}
