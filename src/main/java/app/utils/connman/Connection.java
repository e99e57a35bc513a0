/*
 * Opens a MongoDB connection in a fixed order: first an optional SSH or HTTP proxy tunnel, then
 * the driver client, then a probe of the server. If a later step fails, whatever was already
 * opened is closed. Once open, it serves as the handle that the rest of the program uses. It hands
 * out databases, lists databases and collections, caches each collection's listCollections entry
 * for capped checks, runs collStats and background checks on a shared worker pool, and notifies
 * listeners when closed. The version and topology are read once at open; only the version can be
 * set later.
 */
package app.utils.connman;

import java.io.Closeable;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoCommandException;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import app.utils.NamedThread;
import t3.utils.connman.hosts.Server;
import t3.utils.connman.version.MongoServerVersion;

/**
 * A live connection to a MongoDB server (standalone, replica set, sharded cluster), opened from a
 * {@link ConnectionConfig}. Wraps the driver's MongoClient and what the server told about itself
 * when connecting: version, replica set members, whether it is a mongos.
 */
public class Connection {

    /**
     * Notified when a connection is closed.
     */
    @FunctionalInterface
    public interface ConnectionListener {
        void connectionClosed(Connection connection);
    }

    /**
     * One cached pool shared by all connections for the async methods; its threads are named
     * "Connection worker".
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(NamedThread.factory("Connection worker"));
    /**
     * MongoDB's error code for an unauthorized command, tested in getDatabaseNames.
     */
    private static final int UNAUTHORIZED = 13;
    private static final CollectionStatsFetcher STATS_FETCHER = new CollectionStatsFetcher();

    private final ConnectionConfig config;
    private final MongoClient client;
    private final Server server;
    private final Closeable tunnel;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by sessionKey ("db.collection"); filled by listCollections and refreshCollectionAsync
     * and read by isCapped. It is a concurrent map because worker threads write to it.
     */
    private final Map<String, Document> collectionInfo = new ConcurrentHashMap<>();
    /**
     * Volatile so isConnected on another thread sees a close at once.
     */
    private volatile boolean connected = true;
    private MongoServerVersion serverVersion;
    private boolean replicaSet;
    private boolean sharded;
    /**
     * Empty until readServerInfo fills it.
     */
    private List<Server> replicaMembers = List.of();

    private Connection(ConnectionConfig config, MongoClient client, Server server, Closeable tunnel) {
        this.config = config;
        this.client = client;
        this.server = server;
        this.tunnel = tunnel;
    }

    /**
     * Connects to the servers of the config, or to the target server only when one is given, and
     * reads the server's version and topology. With an SSH tunnel or an HTTP proxy the driver goes
     * to the local end of a tunnel to the (first) server; the callback answers the tunnel's
     * questions. The client and the tunnel are closed again if that fails.
     */
    static Connection open(ConnectionConfig config, Server target, ConnectionCallback callback) throws ConnectionException {
        // Example: with no target and hosts "a:27018" and "b", the server is a:27018; an empty
        // host list gives null.
        Server server = target != null ? target : firstServer(config);
        Closeable tunnel = null;
        // Without a tunnel, via stays the target, which is null when none was given.
        Server via = target;
        MongoClient client;
        try {
            // SSH takes precedence; the proxy is checked only when SSH is off.
            if (config.getSshSettings() != null && config.getSshSettings().isUseSsh()) {
                SshTunnel ssh = SshTunnel.open(config, server, callback);
                tunnel = ssh;
                via = ssh.getLocalServer();
            } else if (server != null
                    && config.getProxySettings().resolve(server.getHost(), server.getPort()).type() == Proxy.Type.HTTP) {
                HttpProxyTunnel http = new HttpProxyTunnel(config, server);
                tunnel = http;
                via = http.getLocalServer();
            }
        } catch (Exception e) {
            // Tunnel failures end here; no tunnel has been assigned yet, so nothing needs closing.
            throw new ConnectionException("Could not connect to " + config.getDisplayName(true) + ": " + e.getMessage(), e);
        }
        try {
            // The third argument tells buildSettings that a tunnel is in use.
            client = MongoClients.create(MongoClientFactory.buildSettings(config, via, tunnel != null));
        } catch (Exception e) {
            // The client was not created, so only the tunnel needs closing.
            IOUtils.closeQuietly(tunnel);
            throw new ConnectionException("Invalid connection settings: " + e.getMessage(), e);
        }
        try {
            Connection connection = new Connection(config, client, server, tunnel);
            // Any failure here, e.g. a failed ping or login, closes both the client and the tunnel
            // before the exception is thrown.
            connection.readServerInfo();
            return connection;
        } catch (Exception e) {
            client.close();
            IOUtils.closeQuietly(tunnel);
            throw new ConnectionException("Could not connect to " + config.getDisplayName(true) + ": " + e.getMessage(), e);
        }
    }

    private static Server firstServer(ConnectionConfig config) {
        List<String> hosts = config.getHostList();
        return hosts.isEmpty() ? null : parseServer(hosts.get(0));
    }

    private static Server parseServer(String hostPort) {
        // The last colon separates the port: "db1:27018" gives db1 and 27018, "db1" gives port
        // 27017, and "db1:x" keeps the whole text as host with 27017.
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return new Server(hostPort, 27017);
        }
        try {
            return new Server(hostPort.substring(0, colon), Integer.valueOf(hostPort.substring(colon + 1)));
        } catch (NumberFormatException e) {
            return new Server(hostPort, 27017);
        }
    }

    private void readServerInfo() {
        MongoDatabase admin = client.getDatabase("admin");
        // ping runs first, so an unreachable server or a failed login throws before the topology
        // is read.
        admin.runCommand(new Document("ping", 1));
        Document hello;
        try {
            hello = admin.runCommand(new Document("hello", 1));
        } catch (MongoCommandException e) {
            hello = admin.runCommand(new Document("isMaster", 1));
        }
        // A mongos answers with msg "isdbgrid"; a replica set member reports setName.
        sharded = "isdbgrid".equals(hello.getString("msg"));
        replicaSet = hello.getString("setName") != null;
        List<Server> members = new ArrayList<>();
        // Members are the hosts, then the passives, each parsed like a configured host.
        for (String key : new String[] {"hosts", "passives"}) {
            List<?> hosts = hello.getList(key, Object.class);
            if (hosts != null) {
                hosts.forEach(h -> members.add(parseServer(String.valueOf(h))));
            }
        }
        replicaMembers = members;
        // A buildInfo failure is only logged: serverVersion stays null, isVersionKnown gives
        // false, and setServerVersion can fill it in later.
        try {
            Document buildInfo = admin.runCommand(new Document("buildInfo", 1));
            serverVersion = MongoServerVersion.parseOrFallback(buildInfo.getString("version"), null);
        } catch (Exception e) {
            Logger.debug(e, "buildInfo failed on {}", getDisplayName());
        }
    }

    // ---------------------------------------------------------------- identity

    public UUID getId() {
        return config.getId();
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public String getDisplayName() {
        return config.getDisplayName();
    }

    /**
     * The address of the server this connection went to, "host:port".
     */
    public String getAddress() {
        // Falls back to the config's description when no server was determined, e.g. when no hosts
        // are configured.
        return server == null ? config.getDescription() : ConnectionConfig.hostPort(server);
    }

    /** Where the connection goes, e.g. "local (localhost:27017)". */
    public String getLocation() {
        return getDisplayName() + " (" + getAddress() + ")";
    }

    // ---------------------------------------------------------------- driver access

    public MongoClient getClient() {
        return client;
    }

    public MongoDatabase getDatabase(String name) {
        return client.getDatabase(name);
    }

    public ReadPreference getReadPreference() {
        // Falls back to primary when the config names no read preference.
        ReadPreference preference = MongoClientFactory.readPreference(config);
        return preference == null ? ReadPreference.primary() : preference;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes the client; listeners are told once.
     */
    public void close() {
        // A second call returns here, leaving the client, tunnel and listeners alone.
        if (!connected) {
            return;
        }
        // Cleared first, so listeners already see isConnected as false.
        connected = false;
        client.close();
        IOUtils.closeQuietly(tunnel);
        for (ConnectionListener listener : listeners) {
            // A failing listener is logged and the rest are still notified; the copy-on-write list
            // also lets a listener remove itself during this loop.
            try {
                listener.connectionClosed(this);
            } catch (RuntimeException e) {
                Logger.error(e, "Connection listener failed");
            }
        }
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------- server facts

    public boolean isVersionKnown() {
        return serverVersion != null;
    }

    public MongoServerVersion getServerVersion() {
        return serverVersion;
    }

    /** Sets the version the user named for a server whose version could not be read. */
    public void setServerVersion(MongoServerVersion version) {
        this.serverVersion = version;
    }

    public boolean isVersionAtLeast(MongoServerVersion version) {
        // False while the version is unknown, whatever the argument.
        return serverVersion != null && serverVersion.isAtLeast(version);
    }

    public boolean isReplicaSet() {
        return replicaSet;
    }

    public boolean isSharded() {
        return sharded;
    }

    public List<Server> getReplicaMembers() {
        return replicaMembers;
    }

    /**
     * The server this connection was opened to (the target or the first configured host).
     */
    public Server getServer() {
        return server;
    }

    // ---------------------------------------------------------------- databases and collections

    /**
     * The databases the user may see. A user without listDatabases rights gets the database they
     * authenticate against.
     */
    public List<String> getDatabaseNames() {
        try {
            // Example: a user with rights only on "shop", authenticating there, gets ["shop"] when
            // listDatabaseNames is refused with code 13; other errors, or an empty authSource, are
            // thrown again.
            return client.listDatabaseNames().into(new ArrayList<>());
        } catch (MongoCommandException e) {
            String authSource = config.getAuthSource();
            if (e.getErrorCode() == UNAUTHORIZED && authSource != null && !authSource.isEmpty()) {
                return List.of(authSource);
            }
            throw e;
        }
    }

    public List<String> listCollections(String database, boolean includeSystem) {
        return listCollections(database, includeSystem, true);
    }

    /**
     * Collection names of a database, sorted; system collections and views only when asked for.
     */
    public List<String> listCollections(String database, boolean includeSystem, boolean includeViews) {
        List<String> names = new ArrayList<>();
        for (Document info : getDatabase(database).listCollections()) {
            String name = info.getString("name");
            if (!includeSystem && name.startsWith("system.")) {
                continue;
            }
            if (!includeViews && "view".equals(info.getString("type"))) {
                continue;
            }
            // Only names that pass the filters are cached; such an entry has no indexes field
            // until refreshCollectionAsync replaces it.
            collectionInfo.put(sessionKey(database, name), info);
            names.add(name);
        }
        // Natural String order is case-sensitive, so "Orders" sorts before "items".
        names.sort(String::compareTo);
        return names;
    }

    public CompletableFuture<List<String>> listCollectionsAsync(String database, boolean includeSystem, boolean includeViews) {
        // Runs on the shared pool; an exception completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> listCollections(database, includeSystem, includeViews), EXECUTOR);
    }

    /**
     * Checks in the background that the database can be read; the callback gets null or the error.
     */
    public void checkDatabase(String database, Consumer<Throwable> done) {
        // The callback runs on the worker thread, not on the SWT UI thread.
        EXECUTOR.execute(() -> {
            Throwable error = null;
            try {
                // first() forces a real round trip, so missing rights or a lost connection show up
                // as the error.
                getDatabase(database).listCollectionNames().first();
            } catch (Throwable t) {
                error = t;
            }
            done.accept(error);
        });
    }

    /**
     * The key under which a collection's metadata is cached in this connection.
     */
    /**
     * The database's name qualified with the connection's name, e.g. "Local / shop".
     */
    public static String qualifiedDatabaseName(Connection connection, String database) {
        // Without a connection, only the database name is returned.
        return connection == null ? database : connection.getDisplayName() + " / " + database;
    }

    /**
     * The collection's namespace qualified with the connection's name, e.g. "Local / shop.orders".
     */
    public static String qualifiedCollectionName(Connection connection, String database, String collection) {
        // A null database leaves only the collection: (null, "orders") gives "orders".
        String namespace = database == null ? collection : database + "." + collection;
        return connection == null ? namespace : connection.getDisplayName() + " / " + namespace;
    }

    public static String sessionKey(String database, String collection) {
        // Example: ("shop", "orders") gives "shop.orders".
        return database + "." + collection;
    }

    /**
     * Re-reads a collection's metadata (options and indexes) in the background; the callback gets
     * null or the error.
     */
    public void refreshCollectionAsync(String database, String collection, String key, Consumer<Throwable> done) {
        EXECUTOR.execute(() -> {
            Throwable error = null;
            try {
                // Stored under the key the caller passes; isCapped looks up sessionKey(database,
                // collection), so it finds only entries stored under that form.
                collectionInfo.put(key, readCollectionInfo(database, collection));
            } catch (Throwable t) {
                error = t;
            }
            done.accept(error);
        });
    }

    private Document readCollectionInfo(String database, String collection) {
        MongoDatabase db = getDatabase(database);
        // A collection that does not exist yields a stub holding only the name, and isCapped then
        // returns false for it.
        Document info = db.listCollections().filter(new Document("name", collection)).first();
        if (info == null) {
            info = new Document("name", collection);
        }
        // Views have no indexes of their own, so listIndexes is skipped for them.
        if (!"view".equals(info.getString("type"))) {
            info.put("indexes", db.getCollection(collection).listIndexes().into(new ArrayList<>()));
        }
        return info;
    }

    public boolean isCapped(String database, String collection) {
        // The first call for a collection that is not cached yet reads it on the calling thread
        // and caches the result.
        Document info = collectionInfo.computeIfAbsent(sessionKey(database, collection),
                key -> readCollectionInfo(database, collection));
        Document options = info.get("options", Document.class);
        // Capped only when options.capped is true; a missing options document or flag gives false.
        return options != null && Boolean.TRUE.equals(options.getBoolean("capped"));
    }

    /**
     * The collection's collStats result and how long it took in milliseconds, or null stats when
     * the server did not answer within the timeout.
     */
    public Pair<Document, Long> getCollectionStats(String database, String collection, long timeoutMillis) {
        // The time is measured around the call, so it is returned even when the command fails.
        long start = System.nanoTime();
        Document stats = null;
        try {
            // maxTimeMS makes the server stop after the timeout; any RuntimeException, not only a
            // timeout, leaves stats null.
            stats = getDatabase(database).runCommand(new Document("collStats", collection).append("maxTimeMS", timeoutMillis));
        } catch (RuntimeException e) {
            Logger.debug(e, "collStats failed for {}.{}", database, collection);
        }
        return new Pair<>(stats, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Reads collection statistics in the background (collStats).
     */
    public CollectionStatsFetcher getFieldFetcher() {
        // Every connection returns the same static fetcher, which takes the connection as an
        // argument.
        return STATS_FETCHER;
    }

    // ---------------------------------------------------------------- colours

    /**
     * The colours tabs of this connection are marked with, looked up by database, group ("$System",
     * "$Collections", "$CollectionHistory") and name; every lookup gives the connection's colour.
     */
    public Colors getColors() {
        // Builds a new lookup on each call from the colour configured at that moment.
        return new Colors(config.getColorSettings().getColor());
    }

    /** A colour lookup of a connection; null means no colour. */
    public static final class Colors {
        private final org.eclipse.swt.graphics.Color color;

        Colors(org.eclipse.swt.graphics.Color color) {
            this.color = color;
        }

        public org.eclipse.swt.graphics.Color colorFor(String database, String group, String name) {
            return color;
        }
    }

    /**
     * True for the server's own namespaces: the admin, local and config databases and the
     * collections named system.*.
     */
    public static boolean isSystemNamespace(String database, String collection) {
        // Example: ("shop", "system.views") and ("local", "oplog.rs") give true, ("shop",
        // "orders") gives false.
        return "admin".equals(database) || "local".equals(database) || "config".equals(database)
                || (collection != null && collection.startsWith("system."));
    }

    @Override
    public String toString() {
        // Lists and labels that print a connection show its display name.
        return getDisplayName();
    }
}
