/*
 * Looks up which live connection and database hold a collection named by a ContextValue. It walks
 * the tree panel's connections in order, skips any that are not connected, and lists each
 * database's collections until the first match. Because the streams are lazy, nothing after the
 * first match is queried. A fallback picks the first database of the first connected connection.
 * Every entry point returns null when the window or its tree panel is absent.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;

/**
 * Resolves a collection name to a live ConnectionContext.
 *
 * Searches all active connections and their databases to find which one
 * contains a collection with the given name.
 */
class ConnectionContextResolver {

    private final AppWindow appWindow;

    ConnectionContextResolver(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /**
     * Returns true if at least one connection is active.
     */
    boolean hasConnection() {
        if (appWindow == null || appWindow.getTreePanel() == null) {
            return false;
        }
        return appWindow.getTreePanel().getConnections().stream()
                .anyMatch(Connection::isConnected);
    }

    /**
     * Resolves the given context value to a live ConnectionContext.
     *
     * @return a ConnectionContext if the collection was found in a live connection, otherwise null.
     */
    ConnectionContext resolve(ContextValue directive) {
        if (directive == null) {
            return null;
        }
        if (appWindow == null || appWindow.getTreePanel() == null) {
            return null;
        }
        // First match wins in connection order, then database order. For example, if B is
        // connected with databases [x, y] and only y lists the collection, the result is (B, y),
        // and connections after B are never queried.
        ConnectionContext result = appWindow.getTreePanel().getConnections().stream()
                .filter(Connection::isConnected)
                .map(connection -> resolveInConnection(connection, directive))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        // A miss is only logged; the null result is left to the caller.
        if (result == null) {
            Logger.info("ConnectionContextResolver: collection '{}' not found in any active connection",
                    directive.value());
        }
        return result;
    }

    private ConnectionContext resolveInConnection(Connection connection, ContextValue directive) {
        String databaseName = findDatabase(connection, directive);
        if (databaseName == null) {
            return null;
        }
        return new ConnectionContext(connection, new DatabaseName(databaseName));
    }

    private String findDatabase(Connection connection, ContextValue directive) {
        List<String> databaseNames = connection.getDatabaseNames();
        // A connection whose database list is null counts as not containing the collection.
        if (databaseNames == null) {
            return null;
        }
        return databaseNames.stream()
                .filter(dbName -> databaseHasCollection(connection, dbName, directive))
                .findFirst()
                .orElse(null);
    }

    private boolean databaseHasCollection(Connection connection, String dbName, ContextValue directive) {
        List<String> collections = fetchCollections(connection, dbName);
        Logger.debug("ConnectionContextResolver: checking db '{}', collections: {}", dbName, collections);
        // The collection name must match the listed name exactly. A database whose listing failed,
        // and so came back null, never matches.
        if (collections != null && collections.contains(directive.value())) {
            String connectionName = connection.getConfig() != null ? connection.getConfig().getName() : "unknown";
            Logger.info("ConnectionContextResolver: found '{}' in connection '{}', db '{}'",
                    directive.value(), connectionName, dbName);
            return true;
        }
        return false;
    }

    private List<String> fetchCollections(Connection connection, String dbName) {
        // Tries the synchronous listing first and uses the async call only when this returns null.
        List<String> result = connection.listCollections(dbName, false, false);
        if (result != null) {
            return result;
        }
        // Waits at most 3 seconds. Any exception, including a timeout, is logged and turned into
        // null, so a slow database is skipped instead of failing the whole lookup.
        try {
            return (List<String>) connection.listCollectionsAsync(dbName, false, false)
                    .get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            String connectionName = connection.getConfig() != null ? connection.getConfig().getName() : "unknown";
            Logger.warn("ConnectionContextResolver: failed to fetch collections for db '{}' in connection '{}': {}",
                    dbName, connectionName, e.getMessage());
            return null;
        }
    }

    /**
     * Returns a context for the first database of the first connected connection.
     */
    ConnectionContext resolveFirst() {
        if (appWindow == null || appWindow.getTreePanel() == null) {
            return null;
        }
        return appWindow.getTreePanel().getConnections().stream()
                .filter(Connection::isConnected)
                .map(this::firstContext)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Connections with no databases are skipped, so the search moves on to the next connected
     * connection.
     */
    private ConnectionContext firstContext(Connection connection) {
        List<String> databaseNames = connection.getDatabaseNames();
        if (databaseNames == null || databaseNames.isEmpty()) {
            return null;
        }
        return new ConnectionContext(connection, new DatabaseName(databaseNames.get(0)));
    }

}
