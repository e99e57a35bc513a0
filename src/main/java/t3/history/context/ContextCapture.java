/*
 * Builds HistoryContext values from a connection and a namespace, filling each field through one
 * small static helper. The session id stays fixed for the life of the class; record stores the
 * newest context in a shared volatile field that last reads from any thread, so only the most
 * recent change is remembered.
 */
package t3.history.context;

import java.util.UUID;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.connman.Connection;
import t3.history.model.HistoryContext;

/**
 * Captures where a change happens (session, namespace, server, host, client) for collection
 * history entries, and remembers the context of the last change started from a view.
 */
public final class ContextCapture {

    /**
     * Generated once when the class loads, so every entry of the same run carries the same random
     * session id.
     */
    private static final String SESSION = UUID.randomUUID().toString();
    /**
     * Overwritten by each record call; the context is fully built before it is assigned, so
     * readers see either the previous or the new one.
     */
    private static volatile HistoryContext last;

    private ContextCapture() {
    }

    /** The id of this run of the application. */
    public static String session() {
        return SESSION;
    }

    /** The namespace changed, e.g. "shop.orders". */
    public static String target(Connection connection, String database, String collection) {
        // The connection is not used; a null database or collection shows up as text, e.g.
        // null.orders.
        return database + "." + collection;
    }

    /** The server's version, when known. */
    public static String server(Connection connection) {
        // Null for a missing connection or an unknown version, so entries may carry no server.
        if (connection == null || !connection.isVersionKnown()) {
            return null;
        }
        return String.valueOf(connection.getServerVersion());
    }

    /** The address the connection points at. */
    public static String host(Connection connection) {
        return connection == null ? null : connection.getAddress();
    }

    /** The application making the change. */
    public static String client(Connection connection) {
        // Same for every connection, since only the runtime name and version are used.
        return AppRuntime.getDisplayName() + " " + AppRuntime.APP_VERSION;
    }

    /** A context for a change to the given collection. */
    public static HistoryContext of(Connection connection, String database, String collection) {
        HistoryContext context = new HistoryContext();
        context.setSession(session());
        context.setTarget(target(connection, database, collection));
        context.setServer(server(connection));
        context.setHost(host(connection));
        context.setClient(client(connection));
        return context;
    }

    /** Remembers the context of a change about to start in a view of the given shell. */
    public static void record(Shell shell, Connection connection, String database, String collection) {
        // The shell is not used; only the connection and namespace shape the stored context.
        last = of(connection, database, collection);
        Logger.debug("Change started on {}", last);
    }

    /** The context of the last change started, or null. */
    public static HistoryContext last() {
        return last;
    }
}
