/*
 * Runs task work as a cancellable operation, either on the window's job runner or on the calling
 * thread, and holds the helpers the work calls. run marks the job started and finished around the
 * work and creates the flag the work polls for cancelling. connection reaches MongoDB,
 * insertInBatches writes documents with progress, runTool launches a MongoDB tool, and uuid reads
 * ids from saved maps.
 */
package task.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionException;
import app.utils.connman.ExportUriDialog;
import t3.utils.gui.auth.prefs.MongoDbToolsPage;
import t3.utils.operations.Operation;
import t3.utils.prefs.GlobalPreferences;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;

/**
 * Runs the work of a saved task as an entry of the window's operations list (or on the calling
 * thread for a scheduled run), and opens the connections the work needs.
 */
final class JobOperations {

    /** The work of a task; it reports progress and checks for cancelling through the operation. */
    interface Work {
        /**
         * The flag turns true when the operation's cancel handler fires; the work stops only if it
         * reads the flag.
         */
        void run(Operation operation, AtomicBoolean cancelled) throws Exception;
    }

    /** The documents a task writes, one at a time; null at the end. */
    interface DocumentSource {
        Document next() throws Exception;
    }

    static final int BATCH = 1000;

    private JobOperations() {
    }

    /**
     * Runs a MongoDB tool as the MongoDB Tools settings choose it (the connection's own or the global ones): the
     * executable they name, or the tool's name on the PATH, with the connection's URI first. Returns what it printed.
     */
    static String runTool(ConnectionConfig config, String name, String globalOption, ToolsOption connectionOption,
            Function<ToolsSettings, String> path, List<String> arguments) throws IOException, InterruptedException {
        // Falls back to the global settings when the connection is set to use them or has none of
        // its own.
        boolean global = config.isUseGlobalToolsSettings() || config.getToolsSettings() == null;
        ToolsSettings tools = global ? GlobalPreferences.getInstance().getToolsSettings() : config.getToolsSettings();
        // CUSTOM runs the executable path that the settings give; any other option runs the bare
        // tool name, which is found on the PATH.
        ToolsOption option = global ? MongoDbToolsPage.option(globalOption) : connectionOption;
        List<String> command = new ArrayList<>(List.of(option == ToolsOption.CUSTOM ? path.apply(tools) : name,
                "--uri=" + ExportUriDialog.toUri(config, true)));
        command.addAll(arguments);
        // Standard error is merged into standard output, so one stream holds everything the tool
        // printed. It is read to the end before waitFor, so the process cannot block on a full
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        // A non-zero exit becomes an IllegalStateException that carries the exit code and the
        // printed output.
        if (process.waitFor() != 0) {
            throw new IllegalStateException(name + " ended with code " + process.exitValue() + ": " + output);
        }
        return output;
    }

    static void run(ManagedJob job, String title, boolean synchronous, Work work) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The payload lambda needs the operation it belongs to, which does not exist yet when the
        // lambda is built; holder[0] is filled before anything can run the payload.
        Operation[] holder = new Operation[1];
        Operation operation = new Operation(title, () -> {
            job.markStarted();
            try {
                work.run(holder[0], cancelled);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                // Runs on success and on failure, so a failed run does not leave the job marked
                // running and uneditable.
                job.markFinished();
            }
        });
        holder[0] = operation;
        operation.setCancelHandler(() -> cancelled.set(true));
        AppWindow window = AppWindow.getInstance();
        // Synchronous runs, and runs with no window, execute the payload on the calling thread. A
        // failure is logged instead of thrown, so the caller never sees it.
        if (synchronous || window == null) {
            Runnable payload = operation.getPayload();
            try {
                payload.run();
            } catch (RuntimeException e) {
                Logger.error(e, "Task {} failed", title);
            }
            return;
        }
        window.getJobRunner().run(operation);
    }

    /** The open connection with the id, else a new one opened on this thread. */
    static Connection connection(UUID id) throws ConnectionException {
        // Reuses an entry with the same id that is still connected; a listed entry that is
        // disconnected is passed over and a new connection is opened.
        for (Connection open : ConnectionManager.getInstance().listConnections()) {
            if (open.getId().equals(id) && open.isConnected()) {
                return open;
            }
        }
        ConnectionConfig config = ConnectionManager.getInstance().getConnection(id);
        if (config == null) {
            throw new IllegalStateException("The connection of this task no longer exists.");
        }
        return ConnectionManager.getInstance().connectTo(config, null, null);
    }

    /**
     * Inserts the documents into the collection, BATCH at a time, until they run out or stopped
     * says so (then a last part batch is left out); after each full batch progress is told the
     * count so far. Returns the count inserted.
     */
    static long insertInBatches(MongoCollection<Document> target, DocumentSource documents, BooleanSupplier stopped,
            LongConsumer progress) throws Exception {
        long count = 0;
        List<Document> batch = new ArrayList<>(BATCH);
        Document document;
        // stopped is checked before every read, so once it turns true no further document is
        // pulled from the source.
        while (!stopped.getAsBoolean() && (document = documents.next()) != null) {
            batch.add(document);
            // Example: 2500 documents give full batches at 1000 and 2000, each followed by a
            // progress call. The last 500 are inserted below without a progress call, and the
            // result is 2500.
            if (batch.size() == BATCH) {
                target.insertMany(batch);
                count += batch.size();
                batch.clear();
                progress.accept(count);
            }
        }
        // If stopped has turned true, the partial batch is dropped, and the returned count covers
        // only the full batches already written.
        if (!batch.isEmpty() && !stopped.getAsBoolean()) {
            target.insertMany(batch);
            count += batch.size();
        }
        return count;
    }

    /**
     * Saved maps may hold an id as a UUID or in its string form; a string that is not a UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    static UUID uuid(Object value) {
        if (value instanceof UUID id) {
            return id;
        }
        return value == null ? null : UUID.fromString(value.toString());
    }
}
