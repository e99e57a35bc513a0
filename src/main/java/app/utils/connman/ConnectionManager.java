/*
 * Keeps the saved connection and folder configs in an insertion-ordered map backed by a settings
 * file, and opens connections from them on a shared cached thread pool. Every change to the map
 * goes through save, remove or clearHistory, each of which rewrites the whole file through
 * persist; temporary configs stay in memory only. Background connects report to a
 * ConnectionListener, are tracked in pendingConnect and can be stopped with cancelConnect, whose
 * flag makes a connection that still comes up be closed. Opened connections stay in
 * openConnections until released or until they call the listener given to them at registration.
 */
package app.utils.connman;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import app.utils.AppDirectories;
import app.utils.NamedThread;
import app.utils.SettingsStore;
import t3.utils.connman.hosts.Server;
import t3.utils.gui.dialogs.CredentialsDialog;
import t3.utils.gui.dialogs.DialogCredentialProvider;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;

/**
 * The saved MongoDB connections (and connection folders) and the connections opened from them.
 * Saved connections live in connections.settings in the roaming directory; passwords are kept in
 * memory only and asked for again when missing.
 */
public class ConnectionManager {

    private static final String FILE_NAME = "connections.settings"; //$NON-NLS-1$
    private static final String VERSION_KEY = "VERSION";
    private static final String CONNECTIONS_KEY = "CONNECTIONS";
    /**
     * Written with every save; load does not read it back.
     */
    private static final int FILE_VERSION = 1;
    /**
     * Length cap of the list getHistoryList returns.
     */
    private static final int RECENT_LIMIT = 10;

    private static ConnectionManager instance;

    private final Path file;
    private final SettingsStore store = new SettingsStore("connections.xml");
    /**
     * Keyed by config id; a LinkedHashMap so getConnections keeps the order items were added, and
     * saving an existing id again keeps its place.
     */
    private final Map<UUID, ConnectionConfig> configs = new LinkedHashMap<>();
    /**
     * Copy-on-write so remove can release connections while iterating, and connection threads can
     * add or drop entries without locking the manager.
     */
    private final List<Connection> openConnections = new CopyOnWriteArrayList<>();
    private final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(NamedThread.factory("ConnectionManager")));
    /**
     * Only the latest background connect; its own completion clears it through compareAndSet, so a
     * finished older connect never clears a newer one.
     */
    private final AtomicReference<ListenableFuture<?>> pendingConnect = new AtomicReference<>();
    /**
     * Shared by all background connects: reset at the start of each, set by cancelConnect, then
     * checked once the connection is open.
     */
    private final AtomicBoolean connectCancelled = new AtomicBoolean();
    /**
     * Latest member discovery; unlike pendingConnect it is not cleared when done, so
     * isDiscoveryRunning checks isDone.
     */
    private final AtomicReference<ListenableFuture<?>> discovery = new AtomicReference<>();

    /**
     * A null path keeps everything in memory: load and persist then return at once.
     */
    ConnectionManager(Path file) {
        this.file = file;
        load();
    }

    /**
     * Created lazily on the first call; synchronized so two threads can't build two managers
     * reading the same file.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager(AppDirectories.resolveRoamingDirFile(FILE_NAME));
        }
        return instance;
    }

    // ---------------------------------------------------------------- saved connections

    @SuppressWarnings("unchecked")
    private void load() {
        if (file == null) {
            return;
        }
        // A null result leaves the map empty.
        Map<String, Object> data = store.load(file);
        if (data == null) {
            return;
        }
        Object list = data.get(CONNECTIONS_KEY);
        if (list instanceof List) {
            for (Object item : (List<Object>) list) {
                // Items that aren't ConnectionConfig or have no id are skipped; a repeated id
                // keeps the later entry.
                if (item instanceof ConnectionConfig config && config.getId() != null) {
                    configs.put(config.getId(), config);
                }
            }
        }
        Logger.info("Loaded {} saved connections from {}", configs.size(), file);
    }

    /**
     * Writes only non-temporary items, so temporary ones stay in the map but are gone on the next
     * start. A failed save is logged, not thrown, so the in-memory change stands.
     */
    private synchronized void persist() {
        if (file == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put(VERSION_KEY, FILE_VERSION);
        data.put(CONNECTIONS_KEY, configs.values().stream()
                .filter(c -> !c.isTemporary()).collect(Collectors.toCollection(ArrayList::new)));
        if (!store.save(file, data)) {
            Logger.error("Saving connections to {} failed", file);
        }
    }

    /**
     * All saved connections and folders, in the order they were added.
     */
    public synchronized List<ConnectionConfig> getConnections() {
        // A copy, so callers may iterate while other threads save or remove.
        return new ArrayList<>(configs.values());
    }

    /**
     * The saved connection or folder with this id, or null.
     */
    public synchronized ConnectionConfig getConnection(UUID id) {
        return id == null ? null : configs.get(id);
    }

    /**
     * The store view of the saved connections for the resource tree: names must not be blank, new
     * connections go to the top-level folder.
     */
    public t3.utils.connman.store.SettingsStore getSettingsStore() {
        return new t3.utils.connman.store.SettingsStore() {
            @Override
            public org.eclipse.jface.dialogs.IInputValidator getNameValidator() {
                // JFace validators return an error message, or null when the text is acceptable;
                // e.g. "  " gives the message and "Prod" gives null.
                return text -> text == null || text.isBlank() ? "The name must not be empty" : null;
            }

            @Override
            public SettingsItem getRootItem() {
                return ConnectionStore.getInstance().getRootItem();
            }
        };
    }

    /**
     * The saved connection with this id as a resource (for saved queries that target it), or null.
     */
    public sharing.QueryResource findResource(UUID id) {
        ConnectionConfig config = getConnection(id);
        return config == null ? null
                : sharing.QueryResource.ofConnection(config.getId(), config.getName(), config.getDescription());
    }

    /**
     * The saved item with this id, or null.
     */
    public Object findConnection(UUID id) {
        ConnectionConfig config = getConnection(id);
        // Falls back to the SQL connection store, so the result is a ConnectionConfig or whatever
        // that store holds for the id.
        return config != null ? config : SqlConnectionStore.getInstance().find(id);
    }

    /**
     * The saved folder with this id, or null when there is none (or it is a connection).
     */
    public ConnectionConfig findFolder(UUID id) {
        ConnectionConfig config = getConnection(id);
        return config != null && config.isFolder() ? config : null;
    }

    /**
     * Adds the connection or folder, or replaces the saved one with the same id, and writes the file.
     */
    public synchronized void save(ConnectionConfig config) {
        // Replacing an existing id keeps the item's original position in the LinkedHashMap.
        configs.put(config.getId(), config);
        persist();
    }

    /**
     * Removes the item and everything inside it (for a folder), closes its open connections and
     * writes the file. Returns the removed items.
     */
    public synchronized List<ConnectionConfig> remove(UUID id) {
        List<ConnectionConfig> removed = new ArrayList<>();
        // Collected before anything is removed, since collectWithChildren walks configs to find
        // the children.
        collectWithChildren(id, removed);
        removed.forEach(c -> configs.remove(c.getId()));
        // Open connections are matched by config id; iterating the copy-on-write list while
        // release removes from it is allowed.
        for (Connection connection : openConnections) {
            if (removed.stream().anyMatch(c -> c.getId().equals(connection.getId()))) {
                release(connection);
            }
        }
        persist();
        return removed;
    }

    /**
     * Depth-first: the item, then each item whose parent id is this one, in map order; e.g. folder
     * A holding connection B and folder C with D yields A, B, C, D. An item naming itself as
     * parent is not followed again.
     */
    private void collectWithChildren(UUID id, List<ConnectionConfig> into) {
        ConnectionConfig config = configs.get(id);
        if (config == null) {
            return;
        }
        into.add(config);
        for (ConnectionConfig child : new ArrayList<>(configs.values())) {
            if (id.equals(child.getParentId()) && !child.getId().equals(id)) {
                collectWithChildren(child.getId(), into);
            }
        }
    }

    /**
     * Asks whether to delete the given connections/folders and deletes them when confirmed.
     */
    public boolean deleteItems(List<ConnectionConfig> items, Shell shell) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        // One item is named in quotes, e.g. "Prod"; more items give a count such as "3 items".
        String what = items.size() == 1 ? "\"" + items.get(0).getName() + "\"" : items.size() + " items";
        if (!MessageDialog.openConfirm(shell, "Delete", "Do you really want to delete " + what + "?")) {
            return false;
        }
        // Each remove rewrites the file; an item already taken out along with its folder finds
        // nothing but still causes a write.
        items.forEach(item -> remove(item.getId()));
        return true;
    }

    /**
     * Asks for a new name (checked by the validator) and saves it.
     */
    public void renameItem(ConnectionConfig item, IInputValidator validator) {
        if (item == null) {
            return;
        }
        Shell shell = Display.getDefault().getActiveShell();
        InputDialog dialog = new InputDialog(shell, item.isFolder() ? "Rename Folder" : "Rename Connection",
                "New name:", item.getName(), validator);
        if (dialog.open() == Window.OK) {
            // Surrounding whitespace is stripped before saving.
            item.setName(dialog.getValue().strip());
            save(item);
        }
    }

    /**
     * Opens the connection dialog on a saved connection and saves the result (and any folders the
     * dialog created). Returns true when saved.
     */
    public boolean editConnection(UUID id, List<?> history) {
        ConnectionConfig config = getConnection(id);
        if (config == null) {
            Logger.warn("Cannot edit unknown connection {}", id);
            return false;
        }
        Shell shell = Display.getDefault().getActiveShell();
        ConnectionDialog dialog = new ConnectionDialog(shell, this) {
            {
                openConnection(config, PrivateKeyStoreListener.empty());
            }
        };
        // Only folders are offered as places to put the connection, each converted by toConfig.
        dialog.setFolderItems(getConnections().stream().filter(ConnectionConfig::isFolder)
                .map(ConnectionConfig::toConfig).collect(Collectors.toList()));
        dialog.setDialogTitle("Edit Connection");
        if (dialog.open() != Window.OK) {
            return false;
        }
        // New folders are saved before the edited connection, so each write of the file already
        // holds any folder the connection now refers to.
        dialog.getNewConnections().forEach(this::save);
        save(dialog.buildConnection());
        // Cleared only after buildConnection has read the dialog's fields.
        dialog.clearSecrets();
        return true;
    }

    /**
     * Connections used most recently first (up to ten).
     */
    public List<ConnectionConfig> getHistoryList() {
        // Folders and connections never used are left out; e.g. with twelve used connections only
        // the ten most recent are returned, newest first.
        return getConnections().stream()
                .filter(c -> !c.isFolder() && c.getLastUsed() != null)
                .sorted(Comparator.comparing(ConnectionConfig::getLastUsed).reversed())
                .limit(RECENT_LIMIT)
                .collect(Collectors.toList());
    }

    /**
     * Forgets when each connection was last used, which empties the recent list.
     */
    public synchronized void clearHistory() {
        // Folders are reset too; the file is rewritten once for all of them.
        configs.values().forEach(c -> c.setLastUsed(null));
        persist();
    }

    /**
     * The time is always set on the given object, but the file is written only when its id is
     * among the saved items, so unsaved configs cause no write.
     */
    private synchronized void markUsed(ConnectionConfig config) {
        config.setLastUsed(Instant.now());
        if (configs.containsKey(config.getId())) {
            persist();
        }
    }

    /**
     * Reads a mongodb:// or mongodb+srv:// URI into a new connection; the second value holds the
     * folder path given in the URI.
     */
    public Pair<ConnectionConfig, ?> parseUri(String uri) throws Exception {
        return ConnectionUriParser.parseUri(uri);
    }

    /**
     * Finds the saved folder a node of the resource tree stands for.
     */
    public ConnectionResolver getResolver() {
        return new ConnectionResolver(this);
    }

    // ---------------------------------------------------------------- connecting

    /**
     * Connects in the background, reporting to the listener. The future gives the connection, or
     * null when connecting failed or was cancelled (the listener got the error).
     */
    public ListenableFuture<Connection> connect(Object item, ConnectionOperation operation, ConnectionListener listener) {
        return connect(item, operation, null, listener);
    }

    /**
     * As {@link #connect(Object, ConnectionOperation, ConnectionListener)}; the callback is asked
     * for what an SSH tunnel needs (a missing password, an unknown host key).
     */
    public ListenableFuture<Connection> connect(Object item, ConnectionOperation operation, ConnectionCallback callback,
            ConnectionListener listener) {
        // Anything else, e.g. an SQL source, yields a failed future rather than an exception
        // thrown here.
        if (!(item instanceof ConnectionConfig config)) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("Not a MongoDB connection: " + item));
        }
        // Reset before submitting so a cancel of an earlier connect doesn't stop this one.
        connectCancelled.set(false);
        ListenableFuture<Connection> future = executor.submit(() -> {
            try {
                return openConnection(config, operation, listener, callback);
            } finally {
                // onFinish comes after onComplete, and also runs when openConnection throws
                // something other than ConnectionException.
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        pendingConnect.set(future);
        // compareAndSet so a finished older connect doesn't clear the entry of a newer one;
        // directExecutor runs this on the thread that completes the future.
        future.addListener(() -> pendingConnect.compareAndSet(future, null), MoreExecutors.directExecutor());
        return future;
    }

    /**
     * Opens a session with a saved SQL database in the background, reporting to the listener. The
     * password given earlier in this session is used, else the user is asked for it (an empty one
     * is tried when asking is not possible). The future gives the session, null when the user
     * cancelled, or fails with the database's error (a wrong password, an unknown host...).
     */
    public ListenableFuture<SqlClient> connect(SqlConnection source, ConnectionOperation operation, ConnectionListener listener) {
        connectCancelled.set(false);
        ListenableFuture<SqlClient> future = executor.submit(() -> {
            try {
                if (listener != null) {
                    listener.onStatus("Connecting to " + source.getName() + "...");
                }
                SqlConnectionStore store = SqlConnectionStore.getInstance();
                // A password accepted earlier this session; null when none is remembered.
                String password = store.getPassword(source.getId());
                // Without a user no password is asked for and null is passed to open.
                if (password == null && !Strings.isNullOrEmpty(source.getUser())) {
                    password = askSqlPassword(source);
                    if (password == null) {
                        if (listener != null) {
                            listener.onComplete("Connecting to " + source.getName() + " was cancelled", false, null, true);
                        }
                        return null;
                    }
                }
                try {
                    SqlClient client = SqlClient.open(source, password);
                    // A cancel that arrived while opening closes the session; the listener then
                    // gets only onFinish.
                    if (connectCancelled.get()) {
                        client.close();
                        return null;
                    }
                    // Remembered only after the database has accepted it.
                    store.setPassword(source.getId(), password);
                    if (listener != null) {
                        listener.onComplete("Connected to " + source.getName(), true, null, false);
                    }
                    return client;
                } catch (java.sql.SQLException e) {
                    // a refused password is asked for again next time
                    store.setPassword(source.getId(), null);
                    Logger.warn("Connecting to SQL database {} failed: {}", source.getName(), e.getMessage());
                    if (listener != null) {
                        listener.onComplete(e.getMessage(), false, e, connectCancelled.get());
                    }
                    // Rethrown so the future fails with the database's error.
                    throw e;
                }
            } finally {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        pendingConnect.set(future);
        future.addListener(() -> pendingConnect.compareAndSet(future, null), MoreExecutors.directExecutor());
        return future;
    }

    /** Asks for the password of the SQL connection on the UI thread; null when cancelled. */
    private static String askSqlPassword(SqlConnection source) {
        Display display = Display.getDefault();
        // Without a usable display nobody can be asked, so the empty password is tried.
        if (display == null || display.isDisposed()) {
            return "";
        }
        AtomicReference<String> result = new AtomicReference<>();
        Runnable ask = () -> {
            // the credentials prompt of the MongoDB connections
            CredentialsDialog dialog = new CredentialsDialog(display.getActiveShell(), "Authentication required",
                    "Please enter the password of " + source.getUser() + " for " + source.getName() + ".",
                    source.getUser(), AuthenticationMode.USER_AND_PASSWORD);
            // result stays null unless OK is pressed, which is how a cancel reaches the caller.
            if (dialog.open() == Window.OK) {
                result.set(new String(dialog.getPassword()));
            }
            // The dialog's copy is cleared whether or not OK was pressed.
            dialog.clearPassword();
        };
        // On the display's own thread the dialog runs directly; from a worker, syncExec blocks
        // until the dialog closes.
        if (Display.getCurrent() == display) {
            ask.run();
        } else {
            display.syncExec(ask);
        }
        return result.get();
    }

    /**
     * Opening failures and cancels both return null after reporting through onComplete; the
     * caller's future then holds null.
     */
    private Connection openConnection(ConnectionConfig config, ConnectionOperation operation, ConnectionListener listener,
            ConnectionCallback callback) {
        String name = config.getDisplayName(true);
        if (listener != null) {
            listener.onStatus("Connecting to " + name + "...");
        }
        try {
            Connection connection = Connection.open(config, null, callback);
            // Checked after open returns, so a connection that came up after cancelConnect is
            // closed and never registered or marked used.
            if (connectCancelled.get()) {
                connection.close();
                if (listener != null) {
                    listener.onComplete("Connecting to " + name + " was cancelled", false, null, true);
                }
                return null;
            }
            register(connection);
            // A null operation counts as use; CONNECT_EDIT_TASK does not.
            if (operation == null || operation.recordsUsage()) {
                markUsed(config);
            }
            if (listener != null) {
                listener.onComplete("Connected to " + name, true, null, false);
            }
            return connection;
        } catch (ConnectionException e) {
            Logger.warn(e, "Connecting to {} failed", name);
            if (listener != null) {
                // A failure after cancelConnect is reported as cancelled.
                listener.onComplete(e.getMessage(), false, e, connectCancelled.get());
            }
            return null;
        }
    }

    private void register(Connection connection) {
        openConnections.add(connection);
        // The listener removes the connection from the list when the connection calls it, so the
        // list is cleaned up without release.
        connection.addListener(openConnections::remove);
    }

    /**
     * Connects to the saved connection with this id after asking for a missing password, then
     * hands the config and the connection (null if it failed) to the callback on the UI thread.
     */
    public void connect(UUID id, Shell shell, BiConsumer<ConnectionConfig, Connection> callback) {
        // Asked on this thread before anything runs in the background; for an unknown id or a
        // cancel the callback gets (null, null) right away on the calling thread.
        ConnectionConfig config = authenticate(getConnection(id), shell, true);
        if (config == null) {
            callback.accept(null, null);
            return;
        }
        // Collects the outcome so the error can be shown once the future completes.
        OperationStatus status = new OperationStatus();
        ListenableFuture<Connection> future = connect(config, ConnectionOperation.CONNECT, status);
        future.addListener(() -> {
            // A cancelled future would make getUnchecked throw, so it is treated as no connection.
            Connection connection = future.isCancelled() ? null : Futures.getUnchecked(future);
            // Falls back to the default display when the shell is gone, so the callback still runs
            // on the UI thread.
            Display display = shell == null || shell.isDisposed() ? Display.getDefault() : shell.getDisplay();
            display.asyncExec(() -> {
                // The error dialog needs a live shell; the callback runs either way.
                if (connection == null && status.getError() != null && shell != null && !shell.isDisposed()) {
                    MessageDialog.openError(shell, "Connection failed", status.getError().getMessage());
                }
                callback.accept(config, connection);
            });
        }, MoreExecutors.directExecutor());
    }

    /**
     * Connects in the background to try the settings of a connection (e.g. "Test Connection"):
     * it is not recorded as used. sshName names the SSH settings in use (for the log); the
     * callback is asked for credentials that the config does not hold.
     */
    public ListenableFuture<Connection> connect(ConnectionConfig config, ConnectionListener listener, String sshName,
            ConnectionCallback callback) {
        if (sshName != null) {
            Logger.debug("Testing {} with SSH settings {}", config.getDisplayName(true), sshName);
        }
        ConnectionConfig tested = config;
        // Asked only when a password is missing and a callback can ask; the copy keeps the typed
        // user and password out of the caller's config.
        if (needsPassword(config) && callback != null) {
            tested = new ConnectionConfig(config);
            ConnectionConfig target = tested;
            CredentialsRequest request = new CredentialsRequest("Authentication required",
                    "Please enter the password of " + config.getUser() + " for " + config.getDisplayName() + ".",
                    config, AuthenticationMode.USER_AND_PASSWORD);
            boolean cancelled = callback.requestCredentials(request, new CredentialsSink(
                    password -> target.setPassword(password, config.isUsingSecrets(), false),
                    user -> target.setUser(user)));
            // Cancelling gives a completed future holding null, and the listener gets no calls.
            if (cancelled) {
                return Futures.immediateFuture(null);
            }
        }
        // CONNECT_EDIT_TASK keeps a test from marking the connection as used.
        return connect(tested, ConnectionOperation.CONNECT_EDIT_TASK, callback, listener);
    }

    /** Opens connections for task runs, right away on the calling thread. */
    public ActiveConnection.Factory getFactory() {
        // A failure surfaces as the ConnectionException thrown by connectTo.
        return config -> new ActiveConnection(connectTo(config, null, null));
    }

    /**
     * Connects right away (on the calling thread) to one server of the config, e.g. one replica
     * set member; with a null member to the config's servers.
     */
    public Connection connectTo(ConnectionConfig config, ConnectionListener listener, Server member) throws ConnectionException {
        // Unlike the background connects this is not tracked in pendingConnect, ignores
        // cancelConnect and records no use.
        if (listener != null) {
            listener.onStatus("Connecting to " + (member == null ? config.getDisplayName(true) : ConnectionConfig.hostPort(member)) + "...");
        }
        try {
            Connection connection = Connection.open(config, member, null);
            register(connection);
            if (listener != null) {
                listener.onComplete("Connected", true, null, false);
            }
            return connection;
        } catch (ConnectionException e) {
            if (listener != null) {
                listener.onComplete(e.getMessage(), false, e, false);
            }
            // Rethrown after reporting; onFinish still follows in the finally block.
            throw e;
        } finally {
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * Looks only at the latest background connect; connectTo calls are not seen.
     */
    public boolean isConnecting() {
        ListenableFuture<?> future = pendingConnect.get();
        return future != null && !future.isDone();
    }

    /**
     * Stops waiting for the connection being opened; if it still comes up it is closed again.
     */
    public void cancelConnect() {
        // The flag is set first so a connect whose open still returns closes its connection, even
        // though its future is already cancelled.
        connectCancelled.set(true);
        ListenableFuture<?> future = pendingConnect.getAndSet(null);
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * The config to connect with: the given one if it needs no password or has one; otherwise a
     * copy with the password the user typed, or null if the user cancelled. The question is asked
     * on the UI thread and waited for, whichever thread calls.
     */
    public ConnectionConfig authenticate(ConnectionConfig config, Shell shell, boolean synchronous) {
        // E.g. a config with user "admin", no password and no auth mode needs a password; one
        // without a user is returned as it is.
        if (config == null || !needsPassword(config)) {
            return config;
        }
        Shell parent = shell;
        // Without a live shell the active shell is fetched on the UI thread; syncExec waits for
        // it.
        if (parent == null || parent.isDisposed()) {
            Display display = Display.getDefault();
            AtomicReference<Shell> active = new AtomicReference<>();
            display.syncExec(() -> active.set(display.getActiveShell()));
            parent = active.get();
        }
        if (parent == null) {
            Logger.warn("No window to ask for the password of {}", config.getDisplayName());
            // Callers treat this null the same as a cancelled prompt.
            return null;
        }
        // The credentials prompt of the connection callbacks; the password is kept for this session.
        ConnectionConfig authenticated = new ConnectionConfig(config);
        CredentialsRequest request = new CredentialsRequest("Authentication required",
                "Please enter the password of " + config.getUser() + " for " + config.getDisplayName() + ".",
                config, AuthenticationMode.USER_AND_PASSWORD);
        boolean cancelled = new DialogCredentialProvider(parent).requestCredentials(request, new CredentialsSink(
                password -> {
                    authenticated.setPassword(password, config.isUsingSecrets(), false);
                    // Written to the caller's config too, so later connects in this session find
                    // the password; a changed user goes to the copy only.
                    config.setPassword(password, config.isUsingSecrets(), false);
                },
                authenticated::setUser));
        return cancelled ? null : authenticated;
    }

    private static boolean needsPassword(ConnectionConfig config) {
        // E.g. user "admin" without a password and a null auth mode gives true; an auth mode whose
        // isPasswordUsed is false gives false.
        if (Strings.isNullOrEmpty(config.getUser()) || config.hasPassword()) {
            return false;
        }
        return config.getAuthMode() == null || config.getAuthMode().isPasswordUsed();
    }

    /**
     * The saved config with this id, after asking for a missing password; null if unknown or
     * cancelled.
     */
    public ConnectionConfig findConfig(UUID id, Shell shell, boolean synchronous) {
        return authenticate(getConnection(id), shell, synchronous);
    }

    /**
     * Closes a connection that was opened for a task.
     */
    public void release(Connection connection) {
        if (connection != null) {
            // Removed before closing; if closing also calls the registered listener, removing
            // again just returns false.
            openConnections.remove(connection);
            connection.close();
        }
    }

    /**
     * The connections open right now.
     */
    public List<Connection> listConnections() {
        // Registered connections that are no longer connected are left out here but stay in the
        // list.
        return openConnections.stream().filter(Connection::isConnected).collect(Collectors.toList());
    }

    /**
     * True when a stored connection has the name, so a query on that server can be run again
     * through it.
     */
    public static boolean isAvailable(String connectionName) {
        // An exact, case-sensitive name match; folders count too, since getConnections includes
        // them.
        return connectionName != null
                && getInstance().getConnections().stream().anyMatch(config -> connectionName.equals(config.getName()));
    }

    // ---------------------------------------------------------------- replica set discovery

    /**
     * Asks a replica set member for the other members, in the background.
     */
    public ListenableFuture<List<Server>> discoverMembers(ConnectionConfig seed) {
        ListenableFuture<List<Server>> future = executor.submit(() -> {
            // Changes go to a copy so the seed config stays as it is.
            ConnectionConfig probe = new ConnectionConfig(seed);
            probe.setReplicaSetName("");
            // Asks the first listed member, or with null the config's own servers when no members
            // are listed.
            Connection connection = Connection.open(probe, seed.getMembers().isEmpty() ? null : seed.getMembers().get(0), null);
            // The connection is closed whether listing the members works or fails; a failure fails
            // the future.
            try {
                return new ArrayList<>(connection.getReplicaMembers());
            } finally {
                connection.close();
            }
        });
        // Replaces any earlier discovery without cancelling it.
        discovery.set(future);
        return future;
    }

    public boolean isDiscoveryRunning() {
        ListenableFuture<?> future = discovery.get();
        return future != null && !future.isDone();
    }

    public void cancelDiscovery() {
        ListenableFuture<?> future = discovery.getAndSet(null);
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public String toString() {
        return "ConnectionManager[" + configs.size() + " saved, " + openConnections.size() + " open]";
    }
}
