/*
 * Tracks the connections open in the main window as ProjectNode entries in one copy-on-write list,
 * and that same list is the server tree's input. connect lets only one thread per saved id connect
 * at a time; connectOnce then reuses an open node, or authenticates, connects and adds a node
 * whose close listener takes it out again. close writes for every saved connection whether it is
 * open, so that reopenConnections connects those again at the next start, and then dispose
 * releases them all. Tree updates go through refresh, and the drop, rename and GridFS operations
 * run as background tasks whose follow-up task updates the tree.
 */
package t3.eldanex.mongodb.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionDialog;
import app.utils.connman.ConnectionLocalInfo;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import app.utils.connman.OperationStatus;
import t3.utils.gui.dialogs.DialogCredentialProvider;
import t3.utils.swt.SwtUtils;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TableEditorPage;
import t3.utils.tree.IndexNode;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tasks.background.TaskRunner;

/**
 * The main window's connections: the connection nodes of its server tree, connecting and
 * reconnecting, recent connections, and reopening at start the connections left open at exit.
 */
public class AppConnections implements t3.utils.connections.CollectionSource {

    /**
     * Key of a per-connection property in ConnectionLocalInfo; close writes "true" or "false"
     * under it and reopenConnections reads it.
     */
    private static final String REOPEN_KEY = "reopen_on_start"; //$NON-NLS-1$

    final AppWindow appWindow;
    private final ConnectionManager connectionManager = ConnectionManager.getInstance();
    /**
     * Copy-on-write because background connects, close listeners and the UI thread all change or
     * walk it without locks; each loop over it sees a snapshot.
     */
    private final List<ProjectNode> nodes = new CopyOnWriteArrayList<>();
    /** The connects in progress, by saved connection id, with the thread running each. */
    private final Map<UUID, Map.Entry<Thread, SettableFuture<Connection>>> connecting = new ConcurrentHashMap<>();
    /**
     * Set on the first refresh that finds a live tree; from then on refresh only redraws the
     * viewer, since the viewer already holds this same list.
     */
    private boolean treeInputSet;

    private final t3.utils.query.RoleManager roleManager = new t3.utils.query.RoleManager();

    public AppConnections(AppWindow appWindow) {
        this.appWindow = appWindow;
        // Constructing the object registers it with the window, so the window can reach it from
        // then on.
        appWindow.setMongoApp(this);
    }

    /**
     * Reads the saved connections before the window is built.
     */
    public void initialize() {
        // Only logs how many saved connections the manager singleton holds.
        Logger.info("{} saved connections", connectionManager.getConnections().size());
    }

    /** Reads and changes the users and roles of the open connections. */
    public t3.utils.query.RoleManager getRoleManager() {
        return roleManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * The connection nodes shown in the server tree, in the order they were opened.
     */
    public List<ProjectNode> getNodes() {
        // Returns the live list, which is also the tree's input, not a copy.
        return nodes;
    }

    public List<ConnectionConfig> getRecentConnections() {
        return connectionManager.getHistoryList();
    }

    public void clearRecentConnections() {
        connectionManager.clearHistory();
    }

    // ---------------------------------------------------------------- connecting

    /**
     * Connects to the saved connection with this id (or returns it if already open); with show the
     * connection is selected in the tree. Null if unknown, cancelled or failed (the error is shown).
     */
    public Connection connect(UUID id, boolean show) {
        ConnectionConfig config = connectionManager.getConnection(id);
        if (config == null) {
            // An unknown id ends here with a log line and null, without any dialog.
            Logger.warn("No saved connection with id {}", id);
            return null;
        }
        return connect(config, show, ConnectionOperation.CONNECT);
    }

    /**
     * The first call for an id stores its own thread and future in connecting and does the work. A
     * call from another thread for the same id waits on that future: null means the connect failed
     * and is passed on, and otherwise connect runs again, finds the new node in connectOnce and
     * applies this caller's show flag. A nested call on the same thread skips the wait and
     * connects directly.
     */
    public Connection connect(ConnectionConfig config, boolean show, ConnectionOperation operation) {
        // Restored tabs connect from their own threads: one connect per saved connection, the others wait for it
        // and then find its node (a nested connect on the same thread can't wait for itself).
        SettableFuture<Connection> mine = SettableFuture.create();
        // putIfAbsent is atomic, so when two threads race for one id exactly one gets null back
        // and becomes the connecting call.
        Map.Entry<Thread, SettableFuture<Connection>> running = connecting.putIfAbsent(config.getId(), Map.entry(Thread.currentThread(), mine));
        if (running != null && running.getKey() != Thread.currentThread()) {
            return await(running.getValue()) == null ? null : connect(config, show, operation);
        }
        Connection connection = null;
        try {
            return connection = connectOnce(config, show, operation);
        } finally {
            // Only the call that put the entry removes it. A nested call on the same thread leaves
            // the outer call's entry alone, and the outer call removes it when it finishes.
            if (running == null) {
                connecting.remove(config.getId());
            }
            // In finally, so the future completes even when connectOnce throws; waiting threads
            // then get null and stop waiting.
            mine.set(connection);
        }
    }

    private Connection connectOnce(ConnectionConfig config, boolean show, ConnectionOperation operation) {
        ProjectNode existing = findNode(config.getId());
        // An id that is already connected is returned without authenticating again; it is revealed
        // in the tree only when show is set.
        if (existing != null) {
            if (show) {
                appWindow.revealNode(existing, true);
            }
            return existing.getConnection();
        }
        Shell shell = AppWindow.getShell();
        ConnectionConfig authenticated = connectionManager.authenticate(config, shell, true);
        // A null result from authenticate ends the connect with null and no error dialog.
        if (authenticated == null) {
            return null;
        }
        OperationStatus status = new OperationStatus();
        // Credentials can only be prompted for when a main shell exists; status collects the error
        // that the dialog below shows.
        Connection connection = await(connectionManager.connect(authenticated, operation,
                shell == null ? null : new DialogCredentialProvider(shell), status));
        if (connection == null) {
            // A failure with no error in status, or with no usable shell, returns null silently.
            if (status.getError() != null && shell != null && !shell.isDisposed()) {
                // callers may connect from a background thread (restored tabs): the dialog opens on the UI thread
                SwtUtils.runOnUi(shell, () -> MessageDialog.openError(shell, "Connection failed", status.getError().getMessage()));
            }
            return null;
        }
        // A node is added only after a successful connect.
        addNode(connection, show);
        return connection;
    }

    /**
     * Waits for the future; on the UI thread the event loop keeps running meanwhile.
     */
    private static Connection await(ListenableFuture<Connection> future) {
        // getCurrent is non-null only on a UI thread. There the loop keeps dispatching events
        // until the future is done, and the display::wake listener rouses display.sleep when the
        // future completes. On any other thread, future.get below simply blocks.
        Display display = Display.getCurrent();
        if (display != null) {
            future.addListener(display::wake, MoreExecutors.directExecutor());
            while (!future.isDone()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, and reports the interruption as a null
            // connection.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | java.util.concurrent.CancellationException e) {
            // Failures and cancellations are only logged; callers see the same null as for a
            // refused login.
            Logger.warn(e, "Connecting failed");
            return null;
        }
    }

    private void addNode(Connection connection, boolean show) {
        ProjectNode node = ProjectNode.wrap(connection);
        nodes.add(node);
        // The close listener may run on any thread, so it takes the node out of the list and
        // leaves the tree refresh to the UI thread through asyncExec.
        connection.addListener(closed -> {
            nodes.remove(node);
            Display.getDefault().asyncExec(this::refresh);
        });
        // addNode is also reached from background connects, so the tree refresh and the reveal run
        // on the UI thread.
        SwtUtils.runOnUi(() -> {
            refresh();
            if (show) {
                appWindow.revealNode(node, true);
            }
        });
    }

    private ProjectNode findNode(UUID connectionId) {
        for (ProjectNode node : nodes) {
            Connection connection = node.getConnection();
            // A node whose connection is no longer connected is skipped, so a connect for that id
            // opens a new connection instead of returning the dead one.
            if (connection.isConnected() && connection.getId().equals(connectionId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The open connection with this id; when none is open and connect is true, connects to it.
     */
    public Connection findConnection(UUID id, boolean connect) {
        ProjectNode node = findNode(id);
        if (node != null) {
            return node.getConnection();
        }
        // With connect false this never opens anything; it only looks at the open nodes.
        return connect ? connect(id, false) : null;
    }

    /**
     * Opens the Connection Manager for the user to choose a connection; returns the connection
     * opened from it (added to the server tree, selected there with show), or null.
     */
    public Connection selectConnection(boolean show) {
        Connection chosen = app.utils.connman.ConnectionEditorHost.open(AppWindow.getShell(), null);
        if (chosen == null) {
            return null;
        }
        ProjectNode existing = findNode(chosen.getId());
        // The chosen connection may already be open; then no second node is added and it is only
        // revealed when show is set.
        if (existing == null) {
            addNode(chosen, show);
        } else if (show) {
            appWindow.revealNode(existing, true);
        }
        return chosen;
    }

    /**
     * File &gt; Connect (and the toolbar's Connect button): the Connection Manager, from which the
     * user opens a connection; with show it is selected in the tree.
     */
    public void openConnectionManager(boolean show) {
        selectConnection(show);
    }

    /**
     * Reads the tree node's children (databases, collections) again from the server in the
     * background, then runs the callback on the UI thread.
     */
    public void refreshConnection(Connection connection, Object node, Runnable onRefreshed) {
        // Captured on the calling thread before the worker starts: the caller's display if it is a
        // UI thread, else the default display.
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        Thread thread = new Thread(() -> {
            try {
                // A ConnectionTab node refreshes itself; any other node refreshes the whole
                // connection's ProjectNode, and nothing happens when that connection is not open.
                if (node instanceof ConnectionTab tab) {
                    tab.refreshNode();
                } else {
                    ProjectNode project = connection == null ? null : findNode(connection.getId());
                    if (project != null) {
                        project.refreshNode();
                    }
                }
            } catch (RuntimeException e) {
                // A failed refresh is only logged; the callback below still runs.
                Logger.warn(e, "Refreshing {} failed", connection);
            }
            // The callback is skipped when the display was disposed while the refresh ran.
            if (onRefreshed != null && !display.isDisposed()) {
                display.asyncExec(onRefreshed);
            }
        }, "refresh-connection");
        // Daemon, so an unfinished refresh does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * File &gt; Manage SQL Connections: add, edit, test and delete the saved SQL connections.
     */
    public void manageSqlConnections() {
        new t3.veltavio.gui.SqlConnectionsDialog(AppWindow.getShell(), false).open();
    }

    /**
     * Connects to a SQL database for the kind of session, offering the database last used for it;
     * null when the user cancels.
     */
    public t3.veltavio.client.SqlClient openLastSqlConnection(app.utils.connman.SessionKind kind) {
        t3.utils.export.widgets.SqlConnectionDialog dialog =
                new t3.utils.export.widgets.SqlConnectionDialog(AppWindow.getShell(), kind);
        // The client is read only when the dialog ends with OK; any other result gives null.
        return dialog.open() == Window.OK ? dialog.getClient() : null;
    }

    /**
     * The connection with this id: the open one, else connected now; null for no id or when it
     * can't be opened.
     */
    public Connection resolveConnection(UUID id, boolean show) {
        // connect already returns an open connection without connecting again, so this adds only
        // the null-id check.
        return id == null ? null : connect(id, show);
    }

    /**
     * The connection of the node selected in the server tree; with fallback, the only open
     * connection when nothing is selected. Null otherwise.
     */
    public Connection getSelectedConnection(boolean fallback) {
        TreeViewer viewer = treeViewer();
        // Counts only when the first selected element is a ConnectionTab that has a connection.
        if (viewer != null && viewer.getSelection() instanceof IStructuredSelection selection
                && selection.getFirstElement() instanceof ConnectionTab node && node.getConnection() != null) {
            return node.getConnection();
        }
        // The fallback applies with exactly one open connection; with none or several, the result
        // is null.
        if (fallback && nodes.size() == 1) {
            return nodes.get(0).getConnection();
        }
        return null;
    }

    /**
     * Opens the connection dialog for a new connection, saves it and connects to it.
     */
    public Connection newConnection() {
        ConnectionConfig fresh = new ConnectionConfig();
        ConnectionDialog dialog = new ConnectionDialog(AppWindow.getShell(), connectionManager) {
            {
                // Runs in the anonymous subclass's instance initializer, so the defaults are in
                // place once construction ends and before open is called.
                openWithDefaults(fresh);
            }
        };
        if (dialog.open() != Window.OK) {
            return null;
        }
        // Connections created inside the dialog are saved first, then the one it built;
        // clearSecrets runs only after buildConnection has read the dialog.
        dialog.getNewConnections().forEach(connectionManager::save);
        ConnectionConfig created = dialog.buildConnection();
        dialog.clearSecrets();
        connectionManager.save(created);
        return connect(created, true, ConnectionOperation.CONNECT);
    }

    // ---------------------------------------------------------------- session

    /**
     * Connects again to the connections that were open when the application last closed.
     */
    public void reopenConnections(boolean show) {
        for (ConnectionConfig config : connectionManager.getConnections()) {
            // Folders are skipped, and only the exact value "true" reopens a connection; a missing
            // property compares unequal and is ignored.
            if (!config.isFolder() && "true".equals(ConnectionLocalInfo.INSTANCE.getProperty(config.getId().toString(), REOPEN_KEY))) {
                // Connects one at a time on the calling thread, so each connect finishes before
                // the next starts.
                connect(config, show, ConnectionOperation.CONNECT);
            }
        }
    }

    /**
     * Closes every connection and connects to each again, e.g. after network settings changed.
     */
    public void reconnectAll() {
        // The configs are collected while the nodes still exist, because the list is cleared
        // before reconnecting; the tree is redrawn empty, then each connection reconnects in turn
        // without being revealed.
        List<ConnectionConfig> open = new ArrayList<>();
        for (ProjectNode node : nodes) {
            open.add(node.getConnection().getConfig());
            connectionManager.release(node.getConnection());
        }
        nodes.clear();
        refresh();
        for (ConnectionConfig config : open) {
            connect(config, false, ConnectionOperation.CONNECT);
        }
    }

    /**
     * Remembers which connections are open (to reopen them next time) and closes them.
     */
    public void close() {
        for (ConnectionConfig config : connectionManager.getConnections()) {
            // Every saved connection gets a value, so a connection closed this session is written
            // as "false" and won't reopen even if it was "true" before.
            boolean open = findNode(config.getId()) != null;
            ConnectionLocalInfo.INSTANCE.setProperty(config.getId().toString(), REOPEN_KEY, Boolean.toString(open));
        }
        // dispose comes after the recording, since findNode needs the nodes still present.
        dispose();
    }

    /**
     * Closes every connection of the window.
     */
    public void dispose() {
        // The loop walks a snapshot of the copy-on-write list, so it visits every node present at
        // its start even if nodes are removed during it.
        for (ProjectNode node : nodes) {
            connectionManager.release(node.getConnection());
        }
        nodes.clear();
    }

    // ---------------------------------------------------------------- tree

    private TreeViewer treeViewer() {
        // While the window has no tree panel yet, or if asking for it throws, the result is null
        // and callers treat it as having no tree.
        try {
            return appWindow.getTreePanel() == null ? null : appWindow.getTreePanel().getTreeViewer();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Shows the current connection nodes in the server tree.
     */
    public void refresh() {
        TreeViewer viewer = treeViewer();
        // Does nothing before the tree exists or after it is disposed.
        if (viewer == null || viewer.getControl().isDisposed()) {
            return;
        }
        // The first call hands the nodes list itself to the viewer; later calls only redraw,
        // because the viewer sees the list's current contents.
        if (!treeInputSet) {
            appWindow.setTreeInput(nodes);
            treeInputSet = true;
        } else {
            viewer.refresh();
        }
    }

    /**
     * Takes dropped collections out of the tree.
     */
    public void refreshNodes(List<CollectionNode> dropped) {
        // Each dropped node is taken out of the tree first, then the viewer is redrawn once.
        dropped.forEach(ConnectionTab::remove);
        refresh();
    }

    /**
     * The tree node of a collection of an open connection, or null.
     */
    public CollectionTarget findTarget(Connection connection, String database, String collection) {
        // Null when the connection is not open, or when the database or the collection is not
        // found under its node.
        ProjectNode node = findNode(connection.getId());
        ContainerNode db = node == null ? null : node.findDatabase(database);
        return db == null ? null : db.findCollection(collection);
    }

    // ---------------------------------------------------------------- database operations

    /**
     * Runs the work of an operation of the operations list in the background; null (work that runs
     * elsewhere and reports itself) is ignored.
     */
    public void run(Runnable work) {
        if (work != null) {
            // Non-null work runs on the shared background executor, so this returns at once.
            t3.utils.concurrent.AppExecutors.BACKGROUND.execute(work);
        }
    }

    /**
     * Drops the databases in the background, then closes their tabs and updates the tree.
     */
    public void dropDatabases(List<ContainerNode> databases) {
        // The drop task fills this list with the databases it actually dropped, on a background
        // thread; the follow-up task reads it, then removes those tabs and redraws the tree.
        List<ContainerNode> dropped = new CopyOnWriteArrayList<>();
        TaskRunner.execute(new DropDatabasesTask(this, databases, dropped), null,
                new RefreshDatabasesTask(this, dropped, databases) {
                    @Override
                    public void run() {
                        super.run();
                        dropped.forEach(ConnectionTab::remove);
                        refresh();
                    }
                });
    }

    /**
     * Drops the collections (or views) in the background, then closes their tabs and updates the
     * tree.
     */
    public void dropCollections(List<CollectionNode> collections) {
        List<CollectionNode> dropped = new CopyOnWriteArrayList<>();
        // The follow-up task gets the collections that were actually dropped and an empty second
        // list.
        TaskRunner.execute(new DropCollectionsTask(this, collections, dropped), null,
                new RefreshViewsTask(this, dropped, List.of()));
    }

    /**
     * Drops the indexes in the background, then takes them out of the tree.
     */
    public void dropIndexes(List<IndexNode> indexes) {
        List<IndexNode> dropped = new CopyOnWriteArrayList<>();
        // The toolbar removes only the indexes that were actually dropped, even after an error,
        // and the error is then shown.
        TaskRunner.execute(new DropIndexesTask(this, indexes, dropped), null, new ConsumerTask(this, error -> {
            appWindow.getToolbar().removeIndexes(dropped);
            if (error != null) {
                appWindow.showCollectionError((Throwable) error);
            }
        }));
    }

    /**
     * Renames the collection on the server in the background, then in the tree and its tabs.
     */
    public void renameCollection(CollectionTarget collection, String newName) {
        Connection connection = collection.getConnection();
        ContainerNode database = collection.getDatabase();
        // Built with the old collection name, for the log line after the rename.
        String namespace = database.getName() + "." + collection.getName();
        TaskRunner.execute(new DbTask() {
            @Override
            public void execute() {
                connection.getDatabase(database.getName()).getCollection(collection.getName())
                        .renameCollection(new com.mongodb.MongoNamespace(database.getName(), newName));
                Logger.info("Renamed {} to {}", namespace, newName);
            }
        }, null, new RenameCollectionTask(this, collection, newName, connection, database));
    }

    /**
     * Asks for the view's new name and renames it (recreating it under the new name).
     */
    public void renameView(TableEditorPage view) {
        ViewRenamer.renameView(appWindow, view);
    }

    /**
     * Creates a GridFS bucket (its files and chunks collections) in the database, then reads the
     * database's collections again.
     */
    public void createGridFsBucket(ContainerNode database) {
        TaskRunner.execute(new CreateGridFsBucketTask(this, database.getConnection(), database), null,
                new ConsumerTask(this, error -> {
                    if (error != null) {
                        appWindow.showCollectionError((Throwable) error);
                    }
                    // Invalidated whether the bucket was created or not, so the database's
                    // collections are read again.
                    database.invalidate();
                    refresh();
                }));
    }

    /**
     * True when a command response reports failure (ok is not 1).
     */
    public static boolean isError(Document response) {
        // A null response, a missing ok or a non-numeric ok counts as an error. For example {ok:
        // 1} and {ok: 1.0} give false, while {ok: 0} and {ok: "1"} give true.
        Object ok = response == null ? null : response.get("ok");
        return !(ok instanceof Number number) || number.doubleValue() != 1.0;
    }
}
