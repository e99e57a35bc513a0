/*
 * Keeps the saved SQL connections in one XML file that is read on first use and rewritten in full
 * on every change, while passwords stay in a map in memory and are never written. Every public
 * method that touches the list calls ensureLoaded first, so the file is read once, before the
 * first read or change. save and remove then call store and afterwards run the listeners on the
 * calling thread. If that first read fails, later writes are skipped, so the unreadable file is
 * not replaced by a shorter list.
 */
package t3.veltavio.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import app.utils.AppDirectories;
import app.utils.ListUtils;

/**
 * The saved SQL connections ("Manage SQL Connections"): name, JDBC URL and user of each, kept in
 * sql-connections.xml in the application's data folder. Like the MongoDB connections, passwords
 * are kept in memory only, for the session, and asked for again when missing.
 */
public final class SqlConnectionStore {

    private static final String FILE_NAME = "sql-connections.xml";
    /**
     * Created on the first getInstance call; the package-private constructor lets another path be
     * given.
     */
    private static SqlConnectionStore instance;

    private final Path file;
    private final List<SqlConnection> connections = new CopyOnWriteArrayList<>();
    /**
     * Session passwords keyed by connection id; only setPassword and remove change it, and store
     * never writes it.
     */
    private final Map<UUID, String> passwords = new ConcurrentHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private boolean loaded;
    /**
     * Set when the file existed but could not be read; store then leaves the file untouched for
     * the rest of the session.
     */
    private boolean loadFailed;

    SqlConnectionStore(Path file) {
        this.file = file;
    }

    public static synchronized SqlConnectionStore getInstance() {
        if (instance == null) {
            instance = new SqlConnectionStore(AppDirectories.resolveAppDataFile(FILE_NAME));
        }
        return instance;
    }

    public List<SqlConnection> getConnections() {
        ensureLoaded();
        // A copy, so callers may keep or change it without affecting the stored list.
        return new ArrayList<>(connections);
    }

    /** The saved connection with this id, or null. */
    public SqlConnection find(UUID id) {
        ensureLoaded();
        if (id == null) {
            return null;
        }
        for (SqlConnection connection : connections) {
            if (connection.getId().equals(id)) {
                return connection;
            }
        }
        return null;
    }

    public boolean contains(UUID id) {
        return find(id) != null;
    }

    /** Adds the connection, or replaces the saved one with its id, and writes the file. */
    public void save(SqlConnection connection) {
        ensureLoaded();
        ListUtils.replaceOrAdd(connections, connection, saved -> saved.getId().equals(connection.getId()));
        store();
        // Listeners run after store returns, even when the write failed and was only logged.
        listeners.forEach(Runnable::run);
    }

    public void remove(UUID id) {
        ensureLoaded();
        // The password is forgotten and the file rewritten only when a connection with this id was
        // actually removed; an unknown id does nothing.
        if (connections.removeIf(connection -> connection.getId().equals(id))) {
            passwords.remove(id);
            store();
            listeners.forEach(Runnable::run);
        }
    }

    /** The password given for the connection in this session, or null. */
    public String getPassword(UUID id) {
        return id == null ? null : passwords.get(id);
    }

    /** Remembers the password for the session; null forgets it. */
    public void setPassword(UUID id, String password) {
        if (password == null) {
            passwords.remove(id);
        } else {
            passwords.put(id, password);
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static XStream xstream() {
        XStream xstream = new XStream();
        xstream.allowTypes(new Class[] {SqlConnection.class});
        // Only the connection class and the JDK's java.util and java.lang types may be read back,
        // which covers the list the file holds.
        xstream.allowTypesByWildcard(new String[] {"java.util.**", "java.lang.**"});
        xstream.alias("sqlConnection", SqlConnection.class);
        return xstream;
    }

    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before the read starts, so a read that fails is not tried again on the next call.
        loaded = true;
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Anything other than a list is ignored, as are entries that are not SqlConnection,
            // leaving the store empty or partial rather than failing.
            if (xstream().fromXML(reader) instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof SqlConnection connection) {
                        connections.add(connection);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            loadFailed = true;
            Logger.error(e, "Could not read the SQL connections from {}", file);
        }
    }

    private synchronized void store() {
        if (file == null || loadFailed) {
            return;
        }
        try {
            // The data folder may not exist yet on the first save.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // A plain ArrayList copy is written, so the root element is an ordinary list that
                // ensureLoaded reads back as a List.
                xstream().toXML(new ArrayList<>(connections), writer);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not save the SQL connections to {}", file);
        }
    }
}
