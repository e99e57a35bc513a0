/*
 * Wraps a ScriptJob of script units so the task list can save, copy, describe and run it. A run
 * walks the units in order and records each unit's prepared output path on the operation.
 * runScript then writes the unit's script to a temporary file, with a database switch in front
 * when the unit names a database. It runs mongosh on that file, and the output file receives both
 * output streams. The shell binary and the connection string come from mongosh and uri.
 */
package task.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import app.utils.AppDirectories;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.connselect.model.ScriptJob;
import t3.eldanex.gui.connselect.model.ScriptUnit;
import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A saved IntelliShell script task: its units each run a script with the mongo shell against a
 * connection and write the shell's output to the unit's target file.
 */
public class IntelliShellScriptJob extends ManagedJob {

    /**
     * Each unit's shell gets at most this long; after that the process is killed and the run fails
     * with a timeout message.
     */
    private static final long SCRIPT_TIMEOUT_MINUTES = 60;

    private final ScriptJob scriptJob;

    public IntelliShellScriptJob(String name, ScriptJob scriptJob) {
        super(name);
        // A null script job is replaced by an empty one with a fresh random id, so scriptJob is
        // never null.
        this.scriptJob = scriptJob == null ? new ScriptJob(UUID.randomUUID()) : scriptJob;
    }

    protected IntelliShellScriptJob(Map map) {
        super(map);
        Object saved = map.get("scriptJob");
        // A missing or non-map saved entry likewise yields a fresh empty script job.
        this.scriptJob = saved instanceof Map savedJob ? new ScriptJob(savedJob) : new ScriptJob(UUID.randomUUID());
    }

    /** The script units of the task. */
    public ScriptJob getScriptJob() {
        return scriptJob;
    }

    /** The task as its editor edits it. */
    public IntelliShellScriptJob getJob() {
        return this;
    }

    /** The connection of the first unit; null while the task has no unit. */
    public UUID getConnectionId() {
        List units = scriptJob.getUnits();
        // Only the first unit is consulted; units on other connections are reported by
        // getConnectionIds.
        return units.isEmpty() ? null : ((ScriptUnit) units.get(0)).getConnectionId();
    }

    @Override
    public List getConnectionIds() {
        List<UUID> ids = new ArrayList<>();
        for (Object unit : scriptJob.getUnits()) {
            UUID id = ((ScriptUnit) unit).getConnectionId();
            // Units without a connection are skipped, and a connection used by several units is
            // listed once, in the order of its first unit.
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("scriptJob", scriptJob.toMap());
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        Map map = toMapWithoutId();
        // The map of scriptJob.duplicate() replaces the original's saved script job, so the copy
        // is built from the duplicate and does not share the original's saved entry.
        map.put("scriptJob", scriptJob.duplicate().toMap());
        return new IntelliShellScriptJob(map);
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.INTELLISHELL_SCRIPT;
    }

    @Override
    public String getDescription() {
        List<String> lines = new ArrayList<>();
        for (Object unit : scriptJob.getUnits()) {
            lines.add(((ScriptUnit) unit).getTargetFilePath());
        }
        return "IntelliShell script: " + getName() + (lines.isEmpty() ? "" : " (" + String.join(", ", lines) + ")");
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable() && AppWindow.getInstance() != null) {
            DataTabManager.getInstance().openIntelliShellScript(
                    connection != null ? connection : AppWindow.getInstance().getTabFolder(), this, true);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        JobOperations.run(this, "IntelliShell script " + getName(), synchronous, (operation, cancelled) -> {
            int done = 0;
            for (Object item : scriptJob.getUnits()) {
                // Cancellation is checked only between units, so a running script finishes or
                // times out first; a unit that throws ends the run and skips the units after it.
                if (cancelled.get()) {
                    break;
                }
                ScriptUnit unit = (ScriptUnit) item;
                Path output = unit.prepareOutput(new File(unit.getTargetFilePath()).toPath());
                operation.setFile(output.toFile());
                runScript(unit, output);
                // done counts finished units, so after a cancel the message tells how many ran.
                done++;
            }
            operation.setMessage("Ran " + done + " script(s)");
        });
    }

    /** Runs the unit's script with mongosh against its connection; the shell's output goes to the file. */
    private static void runScript(ScriptUnit unit, Path output) throws IOException, InterruptedException {
        ConnectionConfig config = (ConnectionConfig) ConnectionManager.getInstance().findConnection(unit.getConnectionId());
        if (config == null) {
            throw new IllegalStateException("The connection of the script is no longer saved.");
        }
        // The temporary script is deleted in the finally block whether the shell succeeds, fails
        // or times out.
        Path script = Files.createTempFile("intellishell-script", ".js");
        try {
            // A unit on a database runs its script there (a script file cannot "use" a database).
            String database = unit.getConnection() == null ? null : unit.getConnection().getDatabaseName();
            // Example: database sales puts the line db = db.getSiblingDB("sales"); before the
            // script; escapeEcmaScript keeps quotes or backslashes in the name inside the string
            // literal.
            String prefix = database == null || database.isBlank() ? ""
                    : "db = db.getSiblingDB(\"" + org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(database) + "\");\n";
            Files.writeString(script, prefix + (unit.getScript() == null ? "" : unit.getScript()), StandardCharsets.UTF_8);
            ProcessBuilder builder = new ProcessBuilder(mongosh(), uri(config), "--quiet", "--file", script.toString());
            // Error output is merged into the same file, and redirecting to the file replaces its
            // previous contents.
            builder.redirectErrorStream(true);
            builder.redirectOutput(output.toFile());
            Process process = builder.start();
            if (!process.waitFor(SCRIPT_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IllegalStateException("The script did not finish within " + SCRIPT_TIMEOUT_MINUTES + " minutes.");
            }
            // exitValue is read only after waitFor has returned true, when the process has ended.
            if (process.exitValue() != 0) {
                throw new IllegalStateException("The mongo shell ended with code " + process.exitValue() + "; see " + output);
            }
        } finally {
            Files.deleteIfExists(script);
        }
    }

    /** The bundled mongosh when it is installed, else the one on the PATH. */
    private static String mongosh() {
        try {
            Path bundled = AppDirectories.getMongoshPath();
            // A bundled path that is missing or not executable also falls back to the PATH.
            if (Files.isExecutable(bundled)) {
                return bundled.toString();
            }
        } catch (RuntimeException e) {
            // no installation information: fall back to the PATH
        }
        return "mongosh";
    }

    /** The connection string the shell connects with, as the IntelliShell tab builds it. */
    private static String uri(ConnectionConfig config) {
        return app.utils.connman.ExportUriDialog.toUri(config, true);
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "IntelliShellScriptTask");
    }
}
