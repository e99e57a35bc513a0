/*
 * Drives one shell session. start() builds a ServerConnection from the configured source and
 * submits a ShellStartTask to a single daemon thread; that task's callbacks set running and notify
 * the callbacks and the tab. run() and query() submit scripts to the same executor, so scripts run
 * strictly one after another and never overlap a start, and their results come back through
 * SwtUtils.runInUi. The volatile flags are written on the worker thread and read on the UI thread.
 * restart(), stopShell() and the termination listener coordinate through terminated and
 * restartPending, so a deliberate stop is not reported as the process ending by itself.
 */
package t3.eldanex.gui.intellishell;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.TaskMonitor;
import t3.utils.completion.MongoCompletionProvider2;
import t3.utils.mongo.shell.completion.ShellCompletionProvider;
import t3.utils.settings.AppSettings;
import t3.utils.shell.ShellKind;
import t3.utils.shell.session.ServerConnection;
import t3.utils.shell.session.ShellResult;
import t3.utils.shell.session.ShellStatus;
import t3.utils.shells.BundledShell;
import t3.utils.shells.CustomShellSource;
import t3.utils.shells.ShellSource;
import t3.utils.shells.ShellSources;
import t3.utils.swt.SwtUtils;

/**
 * Owns the MongoDB Shell session of one IntelliShell tab: starts and restarts the shell process
 * (the executable chosen in the connection's or the global settings), runs the user's scripts one
 * after the other, and tells the raw output view and the tab what happens. It also keeps the
 * history of the scripts run and the completion providers working on the session.
 */
class ShellController {

    private final Connection connection;
    private final String database;
    /**
     * One thread serves both start tasks and scripts, so work runs in the order it was submitted;
     * as a daemon thread it never keeps the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IntelliShell");
        t.setDaemon(true);
        return t;
    });
    /**
     * Every script sent to the shell through run(), in order, including helper-expanded t3run
     * scripts; query() scripts are not added.
     */
    private final List<String> history = new ArrayList<>();

    /** The monitor of the running start, if any. */
    TaskMonitor monitor;
    /** The shell session; null until a start made it. */
    ServerConnection shell;
    /** The tab showing the session. */
    final IntelliShellTab shellView;
    /** The raw output view. */
    ShellCallbacks callbacks;
    /**
     * running becomes true only in onStarted and markStopped, and only when the session reports
     * itself running.
     */
    volatile boolean starting;
    volatile boolean running;
    ShellCompletionProvider shellCompletion;
    MongoCompletionProvider2 completionProvider;
    MongoCompletionProvider2 secondaryProvider;

    private ShellSource source;
    private boolean legacyMode;
    private boolean pinnedByDefault;
    /**
     * restartPending and terminated make onTerminated ignore an exit caused by restart() or
     * stopShell().
     */
    private volatile boolean restartPending;
    private volatile boolean terminated;
    private volatile boolean executing;
    private volatile ShellResult pendingResult;

    ShellController(IntelliShellTab shellView, Connection connection, String database) {
        this.shellView = shellView;
        this.connection = connection;
        this.database = database;
        // The source and the legacy flag are fixed at construction; only setLegacyMode changes
        // them later.
        this.source = configuredSource();
        this.legacyMode = ShellSources.isLegacy(source);
    }

    /** The connection's own shell when it doesn't use the global settings, else the global one. */
    private ShellSource configuredSource() {
        ConnectionConfig config = connection == null ? null : connection.getConfig();
        // For example, a connection with its own settings but no shell source falls back to the
        // global executable, and then to the default source.
        if (config != null && !config.isUseGlobalShellSettings() && config.getShellSource() != null) {
            return config.getShellSource();
        }
        ShellSource global = AppSettings.getInstance().getShellExecutable();
        return global != null ? global : ShellSources.defaultSource();
    }

    Connection getConnection() {
        return connection;
    }

    String getDatabase() {
        // Prefers the database that the live session reports over the one the tab was opened with.
        return shell != null && shell.getDatabase() != null ? shell.getDatabase() : database;
    }

    // ------------------------------------------------------------------ start, stop, restart

    /**
     * Starts the shell in the background. The raw output is told when it is ready or failed.
     */
    void start(boolean silent) {
        // The flags are reset before the old session is stopped; that session's exit is then
        // ignored by the identity check in the listener below.
        starting = true;
        restartPending = false;
        terminated = false;
        if (shell != null) {
            shell.stop();
        }
        String mongorc = null;
        // Without an executable there is no shell; the start task then reports it.
        shell = ShellSources.isUsable(source) ? ServerConnection.create(connection, database, source, mongorc) : null;
        if (shell != null) {
            // The session is captured so the listener acts only while shell still refers to it,
            // which makes a late exit of a replaced session a no-op.
            ServerConnection session = shell;
            shell.addTerminationListener(s -> SwtUtils.runInUi(shellView, () -> {
                if (shell == session) {
                    onTerminated();
                }
            }));
        }
        ShellTaskOptions options = new ShellTaskOptions("MongoDB Shell on " + connection.getDisplayName(), silent);
        ShellStartTask task = new ShellStartTask(this, options, this::onStarted, this::onStartFailed);
        // Cleared so that restart() does not cancel the monitor of an earlier start.
        monitor = null;
        executor.submit(task);
    }

    /** Called on the UI thread once the shell is ready. */
    private void onStarted() {
        // If the session is null or has already ended by the time this runs, nothing is reported.
        running = shell != null && shell.isRunning();
        if (!running) {
            return;
        }
        String printed = shell.getStartOutput();
        // The startup output is visible through getPendingResult only while onShellStarted runs,
        // then it is cleared.
        pendingResult = new ShellResult("", printed == null ? "" : printed, shell.getStatus());
        if (callbacks != null) {
            callbacks.onShellStarted();
        }
        pendingResult = null;
        shellView.onShellReady();
    }

    /** Called on the UI thread when the start failed or was cancelled. */
    private void onStartFailed(Object error) {
        running = false;
        // A cancelled start reports only its message to the tab; other failures are also appended
        // to the raw output and trigger onShellConnectFailed. An error that is not a Throwable is
        // shown via String.valueOf.
        Throwable t = error instanceof Throwable th ? th : null;
        String message = t instanceof CancelledException ? t.getMessage()
                : t != null && t.getMessage() != null ? t.getMessage() : String.valueOf(error);
        if (callbacks != null && !(t instanceof CancelledException)) {
            callbacks.getOutputView().appendText(message, true);
            callbacks.onShellConnectFailed();
        }
        shellView.onShellFailed(message);
    }

    private void onTerminated() {
        // A stop started by this controller, or a pending restart, means the exit was expected, so
        // nothing is reported.
        if (terminated || restartPending) {
            return;
        }
        running = false;
        if (callbacks != null) {
            callbacks.onShellTerminated();
        }
        shellView.clearRunning();
    }

    /** Stops and starts the shell again; the session's variables are lost. */
    void restart() {
        // Set before stopping so the old process's exit is not reported; start() clears it again.
        restartPending = true;
        if (monitor != null) {
            monitor.cancel();
        }
        if (callbacks != null) {
            callbacks.resetNoticesOnRestart();
        }
        // stopShell() sets terminated and start() then replaces shell, so the old session's exit
        // is ignored either way.
        stopShell();
        start(false);
    }

    /** Ends the shell process. */
    void stop() {
        stopShell();
        if (callbacks != null) {
            callbacks.onShellStopped();
        }
    }

    private void stopShell() {
        ServerConnection s = shell;
        if (s != null) {
            // Set before stop() so that onTerminated ignores the resulting termination callback.
            terminated = true;
            s.stop();
        }
        running = false;
    }

    /** Ends everything when the tab closes. */
    void dispose() {
        stopShell();
        if (completionProvider != null) {
            completionProvider.dispose();
        }
        if (secondaryProvider != null) {
            secondaryProvider.dispose();
        }
        // shutdownNow attempts to interrupt a running task and drops queued ones, so their UI
        // callbacks never run.
        executor.shutdownNow();
    }

    void markTerminated() {
        terminated = true;
        running = false;
    }

    void markStopped() {
        // running follows the session's own state instead of being forced to false.
        running = shell != null && shell.isRunning();
    }

    // ------------------------------------------------------------------ running scripts

    /**
     * Runs the script in the shell after anything still running. The helpers "cls" (clear the
     * output), "t3edit &lt;path&gt;" (open a file in the editor) and "t3run &lt;path or script
     * name&gt;" (run a file or a loaded script) are handled here.
     */
    void run(String script, Consumer<ShellResult> onResult) {
        // Helpers are matched on the trimmed text; in legacy mode t3edit and t3run are not
        // recognised and go to the shell as typed.
        String trimmed = script.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.equals("cls")) {
            if (callbacks != null) {
                callbacks.resetOutputView();
            }
            return;
        }
        if (trimmed.startsWith("t3edit ") && !isLegacyMode()) {
            // Skips the 7 characters of "t3edit "; for example, t3edit "my file.js" yields the
            // path my file.js.
            String path = unquote(trimmed.substring(7).trim());
            try {
                shellView.setScript(Files.readString(Path.of(path), StandardCharsets.UTF_8));
            } catch (IOException e) {
                callbacks.getOutputView().appendText("Could not read " + path + ": " + e.getMessage(), true);
            }
            return;
        }
        if (trimmed.startsWith("t3run ") && !isLegacyMode()) {
            String target = unquote(trimmed.substring(6).trim());
            // A loaded script name wins over a file path; the target is read as a UTF-8 file only
            // when findScript returns null. The text found then replaces the typed command and
            // runs like any other script.
            String text = shellView.findScript(target);
            if (text == null) {
                try {
                    text = Files.readString(Path.of(target), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    callbacks.getOutputView().appendText("No script or file '" + target + "': " + e.getMessage(), true);
                    return;
                }
            }
            script = text;
        }
        // Checked after the helpers, so cls and t3edit still work while the shell is down.
        if (shell == null || !shell.isRunning()) {
            callbacks.getOutputView().appendText("The MongoDB Shell is not running. Restart it to run commands.", true);
            return;
        }
        final String toRun = script;
        // Recorded before the run, so scripts that fail are also in the history.
        history.add(toRun);
        executing = true;
        shellView.showRunning();
        executor.submit(() -> {
            ShellResult result;
            try {
                // The shell field is read when the task runs, not when it is queued.
                result = shell.runScript(toRun);
            } catch (RuntimeException e) {
                Logger.error(e, "Running the script failed");
                // A runtime failure becomes a result carrying the exception message, so the UI
                // callback still runs, clears the running state and reaches onResult.
                result = new ShellResult(toRun, String.valueOf(e.getMessage()), new ShellStatus(false, false, getDatabase(), 0));
            }
            // Cleared on the worker before the UI callback, so stopExecution does nothing once the
            // script has returned.
            executing = false;
            final ShellResult done = result;
            SwtUtils.runInUi(shellView, () -> {
                if (callbacks != null) {
                    callbacks.onResults(List.of(done));
                }
                shellView.clearRunning();
                if (onResult != null) {
                    onResult.accept(done);
                }
            });
        });
    }

    /**
     * Runs a script for a result tab (e.g. reading the documents of a query again), without
     * showing it in the raw output; the consumer gets the result on the UI thread.
     */
    void query(String script, Consumer<ShellResult> onResult) {
        if (shell == null || !shell.isRunning()) {
            // Here the consumer is called directly on the caller's thread, unlike the queued path
            // below.
            onResult.accept(new ShellResult(script, "The MongoDB Shell is not running", new ShellStatus(false, false, getDatabase(), 0)));
            return;
        }
        executor.submit(() -> {
            ShellResult result;
            try {
                result = shell.runScript(script);
            } catch (RuntimeException e) {
                Logger.error(e, "Running the script failed");
                result = new ShellResult(script, String.valueOf(e.getMessage()), new ShellStatus(false, false, getDatabase(), 0));
            }
            final ShellResult done = result;
            SwtUtils.runInUi(shellView, () -> onResult.accept(done));
        });
    }

    private static String unquote(String text) {
        // Only a matching pair of outer quotes is removed: 'a' becomes a, while 'a" is kept as
        // typed. Inside the quotes, ECMAScript escapes are unescaped, so \t becomes a tab.
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
            return org.apache.commons.lang3.StringEscapeUtils.unescapeEcmaScript(text.substring(1, text.length() - 1));
        }
        return text;
    }

    /** Interrupts the running command (Unix: the shell gets SIGINT); elsewhere the shell restarts. */
    void stopExecution() {
        // With no script executing there is nothing to interrupt, and a restart would only lose
        // the session.
        if (!executing) {
            return;
        }
        // When interrupt() returns false, the fallback is a full restart, which loses the
        // session's variables.
        if (shell != null && shell.interrupt()) {
            return;
        }
        restart();
    }

    List<String> getHistory() {
        // Returns an immutable snapshot, so callers can keep it while more scripts run.
        return List.copyOf(history);
    }

    void clearHistory() {
        history.clear();
    }

    // ------------------------------------------------------------------ state

    boolean isStarting() {
        return starting;
    }

    boolean isRunning() {
        return running && shell != null && shell.isRunning();
    }

    boolean isExecuting() {
        return executing;
    }

    boolean isRestartPending() {
        return restartPending;
    }

    /** True when the global settings name a custom executable, so the legacy switch does not apply. */
    boolean isCustomExecutable() {
        // Tests the source in use, which may come from the connection's own settings as well as
        // from the global ones.
        return source instanceof CustomShellSource;
    }

    /** True when the connection has its own shell settings. */
    boolean usesConnectionSettings() {
        ConnectionConfig config = connection == null ? null : connection.getConfig();
        return config != null && !config.isUseGlobalShellSettings() && config.getShellSource() != null;
    }

    /** True when the legacy switch applies: the shell is a bundled one. */
    boolean canSwitchShell() {
        // A connection with its own shell settings keeps its executable even when that executable
        // is a bundled one.
        return source instanceof BundledShell && !usesConnectionSettings();
    }

    boolean isLegacyMode() {
        return legacyMode;
    }

    /** Switches between the bundled mongosh and legacy mongo shell and restarts. */
    void setLegacyMode(boolean legacy) {
        // Also ignored when switching doesn't apply, so both the source and the flag stay
        // unchanged.
        if (legacy == legacyMode || !canSwitchShell()) {
            return;
        }
        legacyMode = legacy;
        // The legacy flag selects V50, otherwise VSH; the restart then starts the session with the
        // new source.
        source = ShellSources.bundled(legacy ? ShellKind.V50 : ShellKind.VSH);
        restart();
    }

    boolean isPinnedByDefault() {
        return pinnedByDefault;
    }

    void setPinnedByDefault(boolean pinned) {
        pinnedByDefault = pinned;
    }

    /** What the shell printed while it started, shown after the welcome text. */
    ShellResult getPendingResult() {
        // Outside onShellStarted this returns an empty result with a null status, never null
        // itself.
        return pendingResult != null ? pendingResult : new ShellResult("", "", null);
    }

    /** True when the connection goes straight to the server (no SSH tunnel). */
    boolean isDirectConnection() {
        ConnectionConfig config = connection == null ? null : connection.getConfig();
        // A missing config or missing SSH settings also counts as a direct connection.
        return config == null || config.getSshSettings() == null || !config.getSshSettings().isUseSsh();
    }
}
