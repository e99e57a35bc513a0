/*
 * Holds a Data Compare & Sync task: a ComparisonSet of collection pairs plus the base job's
 * fields. toMap saves it with a VERSION key, and the map constructor reads it back but accepts
 * only version 1. Before a run or schedule, more than 20 pairs shows a rememberable memory warning
 * whose answer alone decides; smaller counts go to the FreeImporterGate limit check. A run
 * authenticates each distinct source and target connection once and opens live connections. It
 * then hands both lists and the comparison definition to the data events builder on the UI thread.
 */
package task.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

import t3.compare.ui.ComparisonDefinition;
import t3.compare.ui.TreeSectionBuilder;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import t3.sharing.TaskKind;
import t3.tasks.editor.FreeImporterGate;
import t3.task.feature.FeatureGate;
import t3.tasks.editor.ExecutionType;
import app.utils.AppRuntime;
import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.errors.model.ErrorDetail;
import t3.utils.export.model.ComparisonSet;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.progress.ProgressJob;
import t3.utils.progress.ProgressMode;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.Connection;

public final class DataCompareTask extends ManagedJob {

    /**
     * toMap writes this under "VERSION", and the map constructor rejects any other value, so
     * changing it needs a matching branch there.
     */
    private static final int VERSION = 1;

    /**
     * Holds the source and target connection ids and the comparison definition that the run and
     * confirm methods read.
     */
    private final ComparisonSet comparisonSet;

    private static final String DCS_TASK_NAME = "DCSTask";

    public DataCompareTask(String name, ComparisonSet comparisonSet) {
        super(name);
        this.comparisonSet = comparisonSet;
    }

    /**
     * The base job reads its own fields from the map first. The raw value is unboxed to int, so a
     * missing VERSION key throws NullPointerException and a non-Integer value throws
     * ClassCastException.
     */
    protected DataCompareTask(Map map) {
        super(map);
        int version = (int) map.get("VERSION");
        if (version == 1) {
            comparisonSet = (ComparisonSet) ComparisonSet.deserialize("DCSUnit", (Map) map.get("comparisonSet"));
        } else {
            // Any version other than 1 throws, so no task is built from a layout this constructor
            // does not read.
            throw new IllegalArgumentException("Version " + version + " is not supported.");
        }
    }

    @Override
    public ManagedJob duplicate() {
        // Only the name and comparisonSet.copy() are passed on; other base-job state is not given
        // to this constructor.
        return new DataCompareTask(getName(), (ComparisonSet) comparisonSet.copy());
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.DCS;
    }

    public ComparisonDefinition getComparisonSet() {
        return comparisonSet.getComparisonSet();
    }

    /**
     * Sources come first, then targets, and duplicates are kept, so an id used on both sides
     * appears twice. A null id list is skipped.
     */
    @Override
    public List getConnectionIds() {
        List<UUID> ids = new ArrayList<>();
        if (comparisonSet.getSourceIds() != null) {
            ids.addAll(comparisonSet.getSourceIds());
        }
        if (comparisonSet.getTargetIds() != null) {
            ids.addAll(comparisonSet.getTargetIds());
        }
        return ids;
    }

    @Override
    public void launchEditor(Connection source) {
        // A task that is not editable opens no editor.
        if (isEditable()) {
            DataTabManager.getInstance().openCompareSync(source, this);
        }
    }

    @Override
    public boolean confirmExecution(Shell parent) {
        // With 25 pairs the warning is shown and its answer is returned, while with exactly 20 the
        // limit check decides.
        int numberOfPairs = comparisonSet.getComparisonSet().getPairs().size();
        if (numberOfPairs > 20) {
            // Returns true only when the dialog returns 0, the index of the "Yes, run comparisons"
            // button. The string key is what the dialog's choice is remembered under.
            return MessageDialogs.showRememberableDialog(
                    parent,
                    "High number of comparisons",
                    "You're about to compare " + numberOfPairs + " collection pairs at once. "
                            + "That many comparisons could cause " + AppRuntime.getDisplayName() + " to run out of memory "
                            + "if the collections are very large and/or your computer has a limited amount of RAM.\n\n"
                            + "Do you want to proceed anyway?",
                    3,
                    "ComparisonTab_many_comparisons_at_once_warning",
                    new String[]{"Yes, run comparisons", IDialogConstants.CANCEL_LABEL},
                    0,
                    1) == 0;
        }

        // At 20 pairs or fewer, the free-edition gate decides, given the pair count and that this
        // is a job execution.
        return FreeImporterGate.checkLimit(
                parent,
                comparisonSet.getComparisonSet().getPairs().size(),
                ExecutionType.JOB_EXECUTION);
    }

    @Override
    public boolean confirmScheduling(Shell parent) {
        int numberOfPairs = comparisonSet.getComparisonSet().getPairs().size();
        if (numberOfPairs > 20) {
            // Same threshold as confirmExecution, but with scheduling wording, its own remember
            // key and its own button label.
            return MessageDialogs.showRememberableDialog(
                    parent,
                    "High number of comparisons",
                    "When executed, this task will compare " + numberOfPairs + " collection pairs at once. "
                            + "That many comparisons could cause " + AppRuntime.getDisplayName() + " to run out of memory "
                            + "if the collections are very large and/or your computer has a limited amount of RAM.\n\n"
                            + "Do you want to proceed anyway?",
                    3,
                    "dcs_job_scheduling_many_units",
                    new String[]{"Yes, schedule comparisons", IDialogConstants.CANCEL_LABEL},
                    0,
                    1) == 0;
        }

        // Scheduled runs are checked against the limit as SCHEDULED_EXECUTION.
        return FreeImporterGate.checkLimit(
                parent,
                comparisonSet.getComparisonSet().getPairs().size(),
                ExecutionType.SCHEDULED_EXECUTION);
    }

    @Override
    public void execute(boolean synchronous) {
        // Passes the main window's tab folder as the Connection that runComparisons forwards to
        // the data events builder.
        runComparisons(AppWindow.getInstance().getTabFolder(), synchronous);
    }

    public void runComparisons(Connection source, boolean synchronous) {
        // An unsaveable task returns before any progress job, authentication or connection is
        // created.
        if (!isSaveable()) {
            return;
        }

        TreeSectionBuilder ds = AppWindow.getInstance().getDataEvents();
        Shell shell = AppWindow.getShell();

        // Start time in the system zone, used only in the progress prefix.
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());

        AppWindow.getInstance().getLayout().refreshLayout();

        // A blank name from the task namer falls back to "Unsaved Task" in the progress title.
        String tabName = TaskNames.getNamer().describe(this, true);
        if (StringUtils.isBlank(tabName)) {
            tabName = "Unsaved Task";
        }

        // Progress is counted as finished child jobs. The prefix joins the task name and the start
        // time with '@'.
        ProgressJob progressJob =
                AppWindow.getInstance()
                        .getJobRunner()
                        .builder()
                        .title(String.format("Data Compare & Sync - %s", tabName))
                        .mode(ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                        .prefix(getName() + "@" + now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " ")
                        .build();

        // Shared by the source and target loops, so each id is authenticated once even when it
        // repeats or appears on both sides. For example, sources [A, A, B] and targets [B]
        // authenticate A and B once each, yet give the lists [A, A, B] and [B].
        Map<UUID, ConnectionConfig> configStore = new HashMap<>();
        List<ConnectionConfig> sourceConfigs = new ArrayList<>();
        for (UUID id : (List<UUID>) comparisonSet.getSourceIds()) {
            if (configStore.containsKey(id)) {
                sourceConfigs.add(configStore.get(id));
                continue;
            }
            ConnectionConfig config = (ConnectionConfig) ConnectionManager.getInstance().getConnection(id);
            ConnectionConfig authenticated = ConnectionManager.getInstance().authenticate(config, shell, synchronous);
            // A null result fails the whole progress job and returns, so no comparison runs if any
            // one connection fails to authenticate.
            if (authenticated == null) {
                progressJob.fail("Failed to execute comparison", new ErrorDetail("Authentication failed"));
                return;
            } else {
                configStore.put(id, authenticated);
                sourceConfigs.add(authenticated);
            }
        }

        List<ConnectionConfig> targetConfigs = new ArrayList<>();
        for (UUID id : (List<UUID>) comparisonSet.getTargetIds()) {
            if (configStore.containsKey(id)) {
                targetConfigs.add(configStore.get(id));
                continue;
            }
            ConnectionConfig config = (ConnectionConfig) ConnectionManager.getInstance().getConnection(id);
            ConnectionConfig authenticated = ConnectionManager.getInstance().authenticate(config, shell, synchronous);
            // Same handling as the source loop, and ids already authenticated there are reused
            // from configStore.
            if (authenticated == null) {
                progressJob.fail("Failed to execute comparison", new ErrorDetail("Authentication failed"));
                return;
            } else {
                configStore.put(id, authenticated);
                targetConfigs.add(authenticated);
            }
        }

        // Filled in config-list order. A config that fails to connect is left out, which makes its
        // list shorter than the id list.
        List<ActiveConnection> sourceConnections = new ArrayList<>();
        List<ActiveConnection> targetConnections = new ArrayList<>();

        for (ConnectionConfig sourceConfig : sourceConfigs) {
            connectAndCollect(shell, sourceConfig, (Consumer<ActiveConnection>) sourceConnections::add);
        }

        for (ConnectionConfig targetConfig : targetConfigs) {
            connectAndCollect(shell, targetConfig, (Consumer<ActiveConnection>) targetConnections::add);
        }

        // Connection failures above only show an error dialog and do not stop this step. The
        // comparisons then run through the data events builder on the UI thread.
        progressJob.updateStatus("Data compare & sync", "Comparisons are now running");
        SwtUtils.runOnUi(
                shell,
                (Runnable) () -> ds.runComparisons(
                        sourceConnections,
                        targetConnections,
                        comparisonSet.getComparisonSet(),
                        source,
                        false,
                        getName(),
                        Instant.now()));
    }

    /**
     * Opens one live connection and passes it to the consumer. On any Exception nothing is added,
     * and an error dialog is shown asynchronously on the shell's display instead of the exception
     * propagating.
     */
    private void connectAndCollect(Shell shell, ConnectionConfig config, Consumer target) {
        try {
            target.accept(ConnectionManager.getInstance().getFactory().createConnection(config));
        } catch (Exception e) {
            SwtUtils.runAsync(shell.getDisplay(),
                    () -> MessageDialogs.showErrorWithThrowable(
                            shell,
                            "Failed to Connect",
                            "Failed to Connect to one of the involved connections",
                            e));
        }
    }

    @Override
    protected Map toMap() {
        // Adds the version marker and the serialized set to the base map, under the same keys the
        // map constructor reads back.
        Map map = super.toMap();
        map.put("VERSION", VERSION);
        map.put("comparisonSet", comparisonSet.toMap());
        return map;
    }

    public DataCompareTask getOriginal() {
        // Calls the base job's getSource directly. getSource below returns this, so the two
        // methods do not recurse.
        return (DataCompareTask) super.getSource();
    }

    @Override
    public String getDescription() {
        // The doubled ampersand displays as a single '&' in SWT text that treats '&' as a mnemonic
        // marker.
        return "Data Compare && Sync\n\n" + this.comparisonSet.getDescription();
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return new OptionsPanelBase(this);
    }

    @Override
    public ManagedJob getSource() {
        return getOriginal();
    }

    @Override
    public TaskKind getStatusType() {
        // The status type is the same FeatureGate value as the task type.
        return getTaskType();
    }
}
