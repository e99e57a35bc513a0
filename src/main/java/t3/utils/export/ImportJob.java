/*
 * Holds an ordered list of import units of mixed kinds, saves them as a settings map and rebuilds
 * them from it. run() executes the units one after another, adds up the documents each one writes
 * and checks for cancelling between units. execute() wraps run() in an Operation that either goes
 * to the window's job runner or runs on the calling thread. Progress, connections and cancelling
 * reach the units only through the Context passed to run(); OperationContext ties that context to
 * the Operation entry.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.export.model.ImportPair;
import t3.utils.export.operations.JsonImportOperation;
import t3.utils.export.tasks.ImportTask;
import t3.utils.export.units.ImportUnit;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.operations.Operation;

/**
 * An import: the units it runs one after the other (JSON sources, collection pairs, SQL tables),
 * each writing into its target collection. Saved inside import tasks as its settings map and run as
 * an entry of the window's operations list.
 */
public class ImportJob {

    /**
     * The key under which each unit's map names its kind: "json", "collection" or "sql".
     */
    static final String KIND_KEY = "kind";

    /**
     * A random id unless restored by fromSettings or replaced by setId or resetForClone.
     */
    private UUID id = UUID.randomUUID();
    /**
     * Each element is treated as an ImportTask; run, getTitle, getSettings and
     * getTargetConnectionId cast it and fail on anything else.
     */
    private List tasks;
    private boolean background;

    public ImportJob(List tasks) {
        // A null list gives an empty job. The list is copied, so later changes to the caller's
        // list do not reach the job.
        this.tasks = new ArrayList(tasks == null ? List.of() : tasks);
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    // The units, under the names the editors use.

    public List getOperations() {
        // Returns the job's own list, not a copy, so changes to it change the job; the setters
        // copy instead.
        return tasks;
    }

    public void setOperations(List operations) {
        this.tasks = new ArrayList(operations);
    }

    public List getItems() {
        return tasks;
    }

    public void setItems(List items) {
        setOperations(items);
    }

    /** A copy saved as a new task gets its own identity. */
    public void resetForClone() {
        id = UUID.randomUUID();
    }

    public void clear() {
        resetForClone();
    }

    /** The job runs in the background, without being waited for (scheduled runs). */
    public void markBackground() {
        background = true;
    }

    public boolean isBackground() {
        return background;
    }

    /** The connection of the first unit's target; null without units. */
    public UUID getTargetConnectionId() {
        // Units whose target is null are skipped, so the answer is the first unit that has a
        // target. It is also null when no unit has one.
        for (Object task : tasks) {
            UUID target = ((ImportTask) task).getTargetConnectionId();
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    public String getTitle() {
        // With two units the title is "Import of 2 sources"; with none it is "Import of 0
        // sources".
        if (tasks.size() == 1) {
            return "Import " + ((ImportTask) tasks.get(0)).getLabel();
        }
        return "Import of " + tasks.size() + " sources";
    }

    // settings -------------------------------------------------------------

    /** The job as a map that import tasks save; read back by {@link #fromSettings(Map)}. */
    public Map getSettings() {
        // Holds "id" as a string, "background" as a Boolean and "units" as a list of the units'
        // own maps, in unit order.
        Map settings = new HashMap();
        settings.put("id", id.toString());
        settings.put("background", background);
        List units = new ArrayList();
        for (Object task : tasks) {
            units.add(((ImportTask) task).toMap());
        }
        settings.put("units", units);
        return settings;
    }

    public static ImportJob fromSettings(Map settings) {
        List tasks = new ArrayList();
        // A null map or a "units" value that is not a list gives a job with no units.
        Object units = settings == null ? null : settings.get("units");
        if (units instanceof List<?> list) {
            for (Object unit : list) {
                // Each entry must be a map with a known kind; an unknown kind throws
                // IllegalArgumentException and nothing is restored.
                tasks.add(taskFromMap((Map) unit));
            }
        }
        ImportJob job = new ImportJob(tasks);
        if (settings != null && settings.get("id") != null) {
            // Without a saved id the job keeps the random id from its field initializer; a
            // malformed id string makes UUID.fromString throw.
            job.id = UUID.fromString(settings.get("id").toString());
        }
        // Only a stored Boolean true counts; a missing value or the string "true" leaves the job
        // in the foreground.
        job.background = settings != null && Boolean.TRUE.equals(settings.get("background"));
        return job;
    }

    private static ImportTask taskFromMap(Map map) {
        Object kind = map.get(KIND_KEY);
        if ("json".equals(kind)) {
            return JsonImportOperation.fromMap(map);
        }
        if ("collection".equals(kind)) {
            return ImportPair.fromMap(map);
        }
        if ("sql".equals(kind)) {
            return ImportUnit.fromMap(map);
        }
        throw new IllegalArgumentException("Unknown import unit " + kind);
    }

    // running --------------------------------------------------------------

    /**
     * Runs the units one after the other; stops at the first that fails.
     *
     * @return the number of documents written
     */
    public long run(ImportTask.Context context) throws Exception {
        long total = 0;
        for (Object task : tasks) {
            // Cancelling is checked only between units, so a unit that is running finishes (or
            // stops on its own check of the context) before the loop ends.
            if (context.isCancelled()) {
                break;
            }
            ImportTask unit = (ImportTask) task;
            context.progress("Importing " + unit.getLabel(), total);
            // An exception from a unit leaves the loop at once; later units do not run and the
            // total so far is lost to the caller. For example, units writing 10 and 5 documents
            // return 15.
            total += unit.run(context);
            context.progress("Imported " + unit.getLabel(), total);
        }
        return total;
    }

    /**
     * Runs the job as an entry of the window's operations list, or on this thread when synchronous
     * (then failures are only logged and reported in the entry).
     */
    public void execute(boolean synchronous) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The payload needs the Operation it runs in, which does not exist yet when the lambda is
        // built. The one-slot array is filled right after construction and before the payload
        // runs.
        Operation[] holder = new Operation[1];
        Operation operation = new Operation(getTitle(), () -> {
            try {
                long written = run(new OperationContext(holder[0], cancelled));
                // If cancelling came after the last unit's check, the message still reads
                // "Cancelled after ..." with the full count.
                holder[0].setMessage(cancelled.get() ? "Cancelled after " + written + " documents"
                        : "Imported " + written + " documents");
            } catch (RuntimeException e) {
                // Reported here, inside the payload, so both the job runner path and the
                // synchronous path log the failure and show the dialog.
                report(e);
                throw e;
            } catch (Exception e) {
                report(e);
                // Checked exceptions are wrapped in IllegalStateException, keeping the original as
                // the cause, so the payload can rethrow them.
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        holder[0] = operation;
        // The cancel handler only sets the flag; run() sees it at the next unit boundary.
        operation.setCancelHandler(() -> cancelled.set(true));
        AppWindow window = AppWindow.getInstance();
        // Without a window there is no job runner, so the job runs on the calling thread even when
        // asynchronous was asked for.
        if (synchronous || window == null) {
            try {
                operation.getPayload().run();
            } catch (RuntimeException e) {
                // The failure was already reported inside the payload; this only logs it again and
                // keeps the exception from reaching the caller.
                Logger.error(e, "{} failed", getTitle());
            }
            return;
        }
        window.getJobRunner().run(operation);
    }

    private void report(Exception e) {
        Logger.error(e, "{} failed", getTitle());
        Display display = Display.getDefault();
        // The dialog is queued with asyncExec because the payload may run off the UI thread.
        // Background jobs only log their failures.
        if (display != null && !display.isDisposed() && !background) {
            // Falls back to toString when an exception has no message, so the dialog is never
            // empty.
            display.asyncExec(() -> MessageDialogs.showErrorMessage(AppWindow.getShell(), "Import failed",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /** Runs units inside an operations list entry: progress and cancelling go through the entry. */
    private static final class OperationContext implements ImportTask.Context {

        private final Operation operation;
        private final AtomicBoolean cancelled;

        OperationContext(Operation operation, AtomicBoolean cancelled) {
            this.operation = operation;
            this.cancelled = cancelled;
        }

        @Override
        public Connection connection(UUID id) throws Exception {
            if (id == null) {
                throw new IllegalStateException("No connection selected");
            }
            for (Connection open : ConnectionManager.getInstance().listConnections()) {
                // An open connection with the same id is reused only if it is still connected;
                // otherwise a new one is opened from the saved settings.
                if (open.getId().equals(id) && open.isConnected()) {
                    return open;
                }
            }
            ConnectionConfig config = ConnectionManager.getInstance().getConnection(id);
            if (config == null) {
                throw new IllegalStateException("The connection of this import is no longer saved in the connection manager.");
            }
            // Each call with no connected match opens a new connection.
            return ConnectionManager.getInstance().connectTo(config, null, null);
        }

        @Override
        public void progress(String message, long documents) {
            // The subtitle shows the running total passed by run(), e.g. "15 documents", while the
            // message names the unit.
            operation.setSubtitle(documents + " documents");
            operation.setMessage(message);
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }
    }
}
