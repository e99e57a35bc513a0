package t3.utils.shell.session;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ExportUriDialog;
import t3.utils.connman.version.Version;
import t3.utils.shells.ShellSource;
import t3.utils.shells.ShellSources;

/**
 * A MongoDB shell process (mongosh, or the legacy mongo shell) connected to a server, driven like
 * a user at its prompt: a command or script is typed in, followed by a line that prints an end
 * marker with the current database, and the output up to the marker is the command's result. The
 * shell's prompt is switched off; continuation prompts of multi-line input are removed from the
 * output. Input that stays incomplete (e.g. an unclosed bracket) is cancelled with {@code .break}.
 * The session's variables and functions live on between commands until the process ends.
 */
public abstract class ServerConnection {

    private static final String MARK = "\u0001T3:";
    private static final char MARK_END = '\u0002';
    private static final Pattern MARKER = Pattern.compile("\u0001T3:(\\d+):([^\u0002]*)\u0002");
    private static final Pattern CONTINUATION = Pattern.compile("(?m)^(\\.\\.\\. )+");
    private static final Pattern ERROR = Pattern.compile("(?m)^(Uncaught\\s*)?(\\w*Error|\\w*Exception|E QUERY)\\b");
    /** How long incomplete input may wait before it is cancelled. */
    private static final long INCOMPLETE_WAIT_MILLIS = 700;
    private static final long START_TIMEOUT_SECONDS = 60;
    /** How long internal queries wait for a shell busy with a user's script. */
    private static final long QUERY_LOCK_SECONDS = 2;

    protected final Connection connection;
    protected final ShellSource source;
    private final String initialDatabase;
    private final String mongorcPath;
    private final ReentrantLock lock = new ReentrantLock();
    private final Object outputLock = new Object();
    private final StringBuilder output = new StringBuilder();
    private final List<Consumer<ServerConnection>> terminationListeners = new CopyOnWriteArrayList<>();
    private Process process;
    private OutputStream input;
    private Thread reader;
    private long lastOutputAt;
    private int counter;
    private volatile boolean running;
    private volatile String database;
    private volatile int generation;
    private volatile String startOutput = "";

    protected ServerConnection(Connection connection, String database, ShellSource source, String mongorcPath) {
        this.connection = connection;
        this.initialDatabase = database;
        this.database = database;
        this.source = source == null ? ShellSources.defaultSource() : source;
        this.mongorcPath = mongorcPath;
    }

    /**
     * A session for the connection: the legacy shell's dialect for a legacy executable, mongosh's
     * otherwise.
     */
    public static ServerConnection create(Connection connection, String database, ShellSource source, String mongorcPath) {
        ShellSource s = source == null ? ShellSources.defaultSource() : source;
        return ShellSources.isLegacy(s)
                ? new ParserContext(connection, database, s, mongorcPath)
                : new MongoshContext(connection, database, s, mongorcPath);
    }

    /** The command line that starts the shell on the connection string. */
    protected abstract List<String> command(String executable, String uri);

    // ------------------------------------------------------------------ lifecycle

    /**
     * Starts the shell process and waits until it is ready at its prompt, reporting progress to the
     * listener.
     *
     * @throws IOException when the executable can't be started or the shell ends (e.g. because the
     *         server can't be reached) before it is ready; the message holds what it printed
     */
    public void attach(ConnectionListener listener) throws Exception {
        stop();
        String executable = source.getPath();
        if (executable == null || executable.isBlank()) {
            throw new IllegalArgumentException("No valid shell executable available.");
        }
        String uri = ExportUriDialog.toUri(connection.getConfig(), true);
        if (listener != null) {
            listener.onStatus("Starting the MongoDB Shell " + executable);
        }
        ProcessBuilder builder = new ProcessBuilder(command(executable, uri)).redirectErrorStream(true);
        builder.environment().put("NO_COLOR", "1");
        Process p = builder.start();
        synchronized (outputLock) {
            output.setLength(0);
            process = p;
            input = p.getOutputStream();
            generation++;
            running = true;
        }
        reader = new Thread(() -> readOutput(p), "mongo-shell-output");
        reader.setDaemon(true);
        reader.start();

        if (listener != null) {
            listener.onStatus("Connecting to " + connection.getDisplayName());
        }
        StringBuilder setup = new StringBuilder("prompt = \"\"\n");
        if (initialDatabase != null && !initialDatabase.isBlank()) {
            setup.append("use ").append(initialDatabase).append('\n');
        }
        if (mongorcPath != null && !mongorcPath.isBlank()) {
            setup.append("load(\"").append(StringEscapeUtils.escapeEcmaScript(mongorcPath)).append("\")\n");
        }
        lock.lock();
        try {
            ShellResult ready = runLocked(setup.toString(), TimeUnit.SECONDS.toMillis(START_TIMEOUT_SECONDS));
            if (ready == null) {
                String printed = takeOutput();
                stop();
                throw new IOException("The MongoDB Shell did not start" + (printed.isBlank() ? "." : ":\n" + printed.trim()));
            }
            // drop the shell's first prompt, printed before it was switched off
            startOutput = ready.getText().replaceFirst("^[^\\s>]*> ", "").trim();
        } finally {
            lock.unlock();
        }
        if (listener != null) {
            listener.onComplete("Connected to " + connection.getDisplayName(), true, null, false);
        }
    }

    private void readOutput(Process p) {
        char[] buffer = new char[8192];
        try (Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                synchronized (outputLock) {
                    output.append(buffer, 0, n);
                    lastOutputAt = System.currentTimeMillis();
                    outputLock.notifyAll();
                }
            }
        } catch (IOException e) {
            Logger.debug(e, "Shell output closed");
        } finally {
            boolean current;
            synchronized (outputLock) {
                current = p == process;
                if (current) {
                    running = false;
                }
                outputLock.notifyAll();
            }
            if (current) {
                for (Consumer<ServerConnection> l : terminationListeners) {
                    l.accept(this);
                }
            }
        }
    }

    /** Ends the shell process. */
    public void stop() {
        Process p;
        synchronized (outputLock) {
            p = process;
            process = null;
            running = false;
            outputLock.notifyAll();
        }
        if (p != null) {
            try {
                p.getOutputStream().close();
            } catch (IOException e) {
                // already closed
            }
            p.destroy();
            try {
                if (!p.waitFor(3, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Interrupts the running command the way Ctrl+C does (SIGINT); false where that is not possible
     * (Windows) or no shell runs.
     */
    public boolean interrupt() {
        Process p = process;
        if (p == null || !p.isAlive() || app.utils.Platform.isWindows()) {
            return false;
        }
        try {
            Process kill = new ProcessBuilder("kill", "-INT", Long.toString(p.pid())).start();
            return kill.waitFor(5, TimeUnit.SECONDS) && kill.exitValue() == 0;
        } catch (IOException e) {
            Logger.warn(e, "Could not interrupt the MongoDB Shell");
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Called when the shell process ends by itself (not through {@link #stop()}). */
    public void addTerminationListener(Consumer<ServerConnection> listener) {
        terminationListeners.add(listener);
    }

    public boolean isRunning() {
        return running && process != null && process.isAlive();
    }

    /** True while a command or script runs. */
    public boolean isBusy() {
        return lock.isLocked();
    }

    /** What the shell printed while starting (e.g. warnings of the mongorc file). */
    public String getStartOutput() {
        return startOutput;
    }

    // ------------------------------------------------------------------ commands

    /**
     * Runs a command for the program (e.g. to list collection names for completion). When the shell
     * is busy with a user's script, the command is not run and a failed result comes back.
     */
    public ShellResult execute(String command) {
        try {
            if (!lock.tryLock(QUERY_LOCK_SECONDS, TimeUnit.SECONDS)) {
                return new ShellResult(command, "The shell is busy", new ShellStatus(false, isRunning(), database, generation));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ShellResult(command, "Interrupted", new ShellStatus(false, isRunning(), database, generation));
        }
        try {
            ShellResult result = runLocked(command, 0);
            return result != null ? result
                    : new ShellResult(command, takeOutput(), new ShellStatus(false, false, database, generation));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs a user's command or script, waiting for the shell as long as it takes.
     */
    public ShellResult runScript(String script) {
        lock.lock();
        try {
            ShellResult result = runLocked(script, 0);
            if (result == null) {
                String printed = takeOutput();
                return new ShellResult(script, printed, new ShellStatus(false, false, database, generation));
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Types the script followed by the end marker and waits for the marker; null when the shell
     * ended (or the timeout, when positive, passed) first.
     */
    private ShellResult runLocked(String script, long timeoutMillis) {
        if (!isRunning()) {
            return null;
        }
        int n = ++counter;
        String text = script.endsWith("\n") ? script : script + "\n";
        synchronized (outputLock) {
            output.setLength(0);
            lastOutputAt = System.currentTimeMillis();
        }
        if (!write(text + markerLine(n))) {
            return null;
        }
        long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
        boolean incomplete = false;
        int cancel = 0;
        ShellResult done = null;
        synchronized (outputLock) {
            while (true) {
                Matcher m = MARKER.matcher(output);
                while (m.find()) {
                    int k = Integer.parseInt(m.group(1));
                    if (k == n && done == null) {
                        database = m.group(2);
                        done = result(script, output.substring(0, m.start()), false);
                        if (!incomplete) {
                            output.delete(0, output.length());
                            return done;
                        }
                    } else if (incomplete && k == cancel) {
                        if (done == null) {
                            String printed = output.substring(0, m.start());
                            database = m.group(2);
                            output.delete(0, output.length());
                            return result(script, printed, true);
                        }
                        // the statement was complete after all: drop what .break printed
                        output.delete(0, output.length());
                        return done;
                    }
                }
                if (!running) {
                    return done;
                }
                long now = System.currentTimeMillis();
                if (now > deadline) {
                    return done;
                }
                if (!incomplete && endsWithContinuation(output) && now - lastOutputAt > INCOMPLETE_WAIT_MILLIS) {
                    // the shell waits for more input: cancel the statement and ask for the marker again
                    incomplete = true;
                    cancel = ++counter;
                    if (!write(".break\n" + markerLine(cancel))) {
                        return null;
                    }
                    lastOutputAt = now;
                }
                try {
                    outputLock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private ShellResult result(String script, String printed, boolean incomplete) {
        String text = CONTINUATION.matcher(printed.replace("\r", "")).replaceAll("");
        text = text.replaceAll("\n+$", "").replaceAll("^\n+", "");
        if (incomplete) {
            text = (text.isEmpty() ? "" : text + "\n") + "SyntaxError: incomplete statement, the input was cancelled";
        }
        boolean success = !incomplete && !ERROR.matcher(text).find();
        return new ShellResult(script, text, new ShellStatus(success, isRunning(), database, generation));
    }

    private static boolean endsWithContinuation(CharSequence out) {
        String s = out.toString();
        return s.endsWith("... ");
    }

    /** The line that makes the shell print marker n with its current database. */
    private static String markerLine(int n) {
        return "print(\"" + escapeForPrint(MARK) + n + ":\" + db.getName() + \"" + escapeForPrint(String.valueOf(MARK_END)) + "\")\n";
    }

    private static String escapeForPrint(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean write(String text) {
        OutputStream in = input;
        if (in == null) {
            return false;
        }
        try {
            in.write(text.getBytes(StandardCharsets.UTF_8));
            in.flush();
            return true;
        } catch (IOException e) {
            Logger.warn(e, "Could not write to the MongoDB Shell");
            return false;
        }
    }

    private String takeOutput() {
        synchronized (outputLock) {
            String text = CONTINUATION.matcher(output.toString().replace("\r", "")).replaceAll("");
            output.setLength(0);
            return MARKER.matcher(text).replaceAll("").trim();
        }
    }

    // ------------------------------------------------------------------ state

    public ShellStatus getStatus() {
        return new ShellStatus(true, isRunning(), database, generation);
    }

    public String getDatabase() {
        return database;
    }

    public Connection getConnection() {
        return connection;
    }

    public ShellSource getSource() {
        return source;
    }

    public Version getServerVersion() {
        return connection == null ? null : connection.getServerVersion();
    }

    public boolean isReplicaSet() {
        return connection != null && connection.isReplicaSet();
    }

    /**
     * Names the session knows beyond the shell's own (none are tracked yet), by the key of the
     * expression they are members of.
     */
    public Map<String, List<app.utils.CompletionItem>> getExtraMembers() {
        return Map.of();
    }

    protected static List<String> list(String... parts) {
        return new ArrayList<>(List.of(parts));
    }
}
