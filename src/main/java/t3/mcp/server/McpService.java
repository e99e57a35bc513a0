/*
 * Owns the lifecycle of one HttpServer bound to the loopback address. start builds the server with
 * an McpHttpHandler on McpServerLookup.PATH and a four-thread daemon pool, stop tears both down,
 * and fail undoes a half-finished start. start, stop and restart share the instance lock, while
 * state, lastError and runningPort are volatile so the getters read them without it. Every state
 * change goes through setState, which fires a status event, and fail also fires an error event
 * afterwards. Listeners run on the thread that changed the state, while that lock is held.
 */
package t3.mcp.server;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import com.sun.net.httpserver.HttpServer;

import app.utils.AppRuntime;
import app.utils.connman.ConnectionManager;
import mcp.tools.McpToolRegistry;
import t3.utils.settings.mcp.McpSettings;

/**
 * The local MCP server: serves the MCP tools over HTTP on 127.0.0.1 at the port of {@link McpSettings}. Start, stop
 * and restart may be called from any thread; each state change is announced to the "status" listeners, a failure to
 * the "error" listeners.
 */
public final class McpService {

    /** A state change or failure of the server. */
    public record Event(String type, McpState state, String message) {
    }

    public static final String STATUS_EVENT = "status";
    public static final String ERROR_EVENT = "error";

    private static final McpService INSTANCE = new McpService();

    /**
     * Maps an event type to its listeners; copy-on-write lists let fire iterate while listeners
     * are added or removed from other threads.
     */
    private final Map<String, List<Consumer<Event>>> listeners = new ConcurrentHashMap<>();
    private volatile McpState state = McpState.STOPPED;
    private volatile String lastError;
    private volatile int runningPort = -1;
    /**
     * server and executor are only touched inside the synchronized methods and in fail, which is
     * only called from start.
     */
    private HttpServer server;
    private ExecutorService executor;

    private McpService() {
    }

    public static McpService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the server on the saved port; true when it runs (also when it already ran). On failure the state is
     * ERROR and {@link #getLastError()} says why.
     */
    public synchronized boolean start() {
        if (state == McpState.RUNNING) {
            return true;
        }
        // The port is read on every start, which is how restart applies a changed setting.
        int port = McpSettings.getInstance().getPort();
        lastError = null;
        setState(McpState.STARTING, null);
        try {
            // Binding to the loopback address keeps the server unreachable from other machines; a
            // backlog of 0 leaves the queue length to the system.
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext(McpServerLookup.PATH,
                    new McpHttpHandler(new McpToolRegistry(ConnectionManager.getInstance()), AppRuntime.APP_VERSION));
            executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "mcp-server");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            created.start();
            server = created;
            // Read back from the bound socket, so it holds the actual port even when the requested
            // one was 0.
            runningPort = created.getAddress().getPort();
            Logger.info("MCP server listening on {}", getUrl());
            setState(McpState.RUNNING, null);
            return true;
        } catch (BindException e) {
            fail("Port " + port + " is already in use", e);
        } catch (IOException | RuntimeException e) {
            // Exceptions without a message fall back to toString, so lastError is never null after
            // a failure.
            fail(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        return false;
    }

    /** Stops the server; connected clients are cut off after at most one second. */
    public synchronized void stop() {
        // Without a server there is nothing to close, but an ERROR state is still turned into
        // STOPPED.
        if (server == null) {
            if (state != McpState.STOPPED) {
                setState(McpState.STOPPED, null);
            }
            return;
        }
        setState(McpState.STOPPING, null);
        // Waits at most one second for running exchanges; shutdownNow then interrupts pool threads
        // that are still busy.
        server.stop(1);
        executor.shutdownNow();
        server = null;
        executor = null;
        runningPort = -1;
        Logger.info("MCP server stopped");
        setState(McpState.STOPPED, null);
    }

    /** Stops and starts again, picking up a changed port. */
    public synchronized boolean restart() {
        // Both steps run under one hold of the lock, so no other start or stop can slip in
        // between.
        stop();
        return start();
    }

    public McpState getState() {
        return state;
    }

    /** The port the server listens on, or -1 when it is not running. */
    public int getRunningPort() {
        return runningPort;
    }

    /** The URL clients connect to, or null when the server is not running. */
    public String getUrl() {
        int port = runningPort;
        return port == -1 ? null : McpServerLookup.forPort(port).getUrl();
    }

    /** Same as {@link #getUrl()}. */
    public String getAddress() {
        return getUrl();
    }

    /** Why the last start failed, or null. */
    public String getLastError() {
        return lastError;
    }

    /**
     * Calls the listener on each event of the type ("status" or "error"), on the thread that caused it, until the
     * owner widget is disposed (no owner: until the application ends).
     */
    public void addListener(String type, Consumer<Event> listener, Widget owner) {
        // Any type string is accepted, but only "status" and "error" are ever fired.
        List<Consumer<Event>> list = listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
        list.add(listener);
        if (owner != null) {
            // The removal targets the same list object the listener was added to.
            owner.addDisposeListener(e -> list.remove(listener));
        }
    }

    private void fail(String message, Exception cause) {
        Logger.error(cause, "MCP server could not start: {}", message);
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        runningPort = -1;
        lastError = message;
        setState(McpState.ERROR, message);
        // The error event comes after the ERROR status event, so status listeners already see the
        // new state.
        fire(new Event(ERROR_EVENT, McpState.ERROR, message));
    }

    private void setState(McpState newState, String message) {
        state = newState;
        fire(new Event(STATUS_EVENT, newState, message));
    }

    private void fire(Event event) {
        // A type with no listeners gives an empty list; a throwing listener is logged and the rest
        // are still called.
        for (Consumer<Event> listener : listeners.getOrDefault(event.type(), List.of())) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                Logger.error(e, "MCP server listener failed");
            }
        }
    }
}
