/*
 * Turns locations and tree selections into collection viewer tabs in the window's active tab
 * container. Every openTab overload ends in the four-argument one, which looks for an open viewer
 * on the same collection first and only otherwise creates a tab and a viewer (or a read-only view
 * tab) and starts it on a query or a single document. The connection methods bring a closed
 * connection back through the connection manager, blocking or in the background, and then
 * showInTree adds it to the window and reveals its project node.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.swt.custom.CTabItem;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.ListenableFuture;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionCallback;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.CollectionViewer;
import t3.eldanex.mongodb.app.ConnectionTarget;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.swt.tabs.TabManager;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.views.handles.TabHandle;

/**
 * Opens collection viewer tabs ({@link CollectionViewer}) for locations, reusing an open tab on the same
 * collection, and brings connections into the connection tree.
 */
public final class TabLauncher {

    private TabLauncher() {
    }

    /** A collection viewer on the collection selected in the tree; segue names where it was asked for. */
    static void openTab(AppWindow window, String segue) {
        // Each selected collection gets its own openTab call, so several selections open or bring
        // forward several viewers; the view flag comes from each collection.
        List<CollectionTarget> selected = window.getTreePanel().getSelectedCollections();
        if (selected.isEmpty()) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Select collection",
                    "Please select a collection in the connection tree in the left-hand pane.");
            return;
        }
        for (CollectionTarget collection : selected) {
            openTab(window, new DocumentLocation(collection.getConnection(), collection.getDatabaseName(),
                    collection.getName(), null), segue, collection.isView());
        }
    }

    static CollectionViewer openTab(AppWindow window, TabHandle handle) {
        return openTab(window, handle.getLocation(), handle.getSource());
    }

    static CollectionViewer openTab(AppWindow window, DocumentLocation location) {
        return openTab(window, location, "window");
    }

    static CollectionViewer openTab(AppWindow window, DocumentLocation location, Object source) {
        // A null source falls back to "window", the same segue used when none is given.
        return openTab(window, location, source == null ? "window" : source.toString());
    }

    /**
     * The collection viewer on the location in the active tab area: an open one on the same
     * collection is brought forward, unless the location names a document, which gets a tab of its
     * own showing only that document. Null when the location has no open connection or collection.
     */
    static CollectionViewer openTab(AppWindow window, DocumentLocation location, String segue) {
        return openTab(window, location, segue, false);
    }

    /** As {@link #openTab(AppWindow, DocumentLocation, String)}; a view gets a read-only {@link ViewTab}. */
    static CollectionViewer openTab(AppWindow window, DocumentLocation location, String segue, boolean view) {
        Connection connection = location.getConnection();
        // A location without a connection or collection name is refused with a message; the text
        // then reads e.g. "shop.null" when the collection name is missing.
        if (connection == null || location.getCollectionName() == null) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Open collection",
                    "The connection of " + location.getDatabaseName() + "." + location.getCollectionName()
                            + " is not open.");
            return null;
        }
        TabManager tabs = window.getTabFolder();
        TabContainer container = tabs.getActiveContainer();
        // Only whole-collection locations reuse an open tab; a location naming a document always
        // gets a new one.
        if (location.getDocumentId() == null) {
            CollectionViewer open = findOpenTab(tabs, container, location);
            if (open != null) {
                return open;
            }
        }
        // The tab is created in the active container and the viewer is made with that container as
        // parent before setControl; addTab comes only once the content is set.
        ClosableTab item = tabs.createTab(container);
        item.setShowClose(true);
        CollectionViewer tab = view
                ? ViewTab.create(container, window, connection, item, location.getDatabaseName(), location.getCollectionName(), segue)
                : CollectionViewer.create(container, window, connection, item, location.getDatabaseName(),
                location.getCollectionName(), segue);
        item.setControl(tab);
        tabs.addTab(item);
        // A document location shows just that document; otherwise the viewer runs its query with
        // the arguments 0, 0 and true.
        if (location.getDocumentId() != null) {
            tab.showDocument(location.getDocumentId());
        } else {
            tab.runQuery(0, 0, true);
        }
        // The feature tour is shown for both viewers and views, after the query or document call.
        tab.showFeatureTour();
        return tab;
    }

    /** The open viewer on the location's collection, selected as the folder shows a tab; or null. */
    private static CollectionViewer findOpenTab(TabFolder tabs, TabContainer container, DocumentLocation location) {
        // Only the active container is searched; a viewer on the same collection in another
        // container is not found, and a second one opens.
        for (CTabItem item : container.getItems()) {
            // A match needs the same connection id, database name and collection name; viewers
            // without a connection never match.
            if (item.getControl() instanceof CollectionViewer tab && tab.getConnection() != null
                    && tab.getConnection().getId().equals(location.getConnection().getId())
                    && location.getDatabaseName().equals(tab.getDatabaseName())
                    && location.getCollectionName().equals(tab.getCollectionName())) {
                // attachTab brings the matching tab forward before its viewer is returned.
                tabs.attachTab((ClosableTab) item);
                return tab;
            }
        }
        return null;
    }

    static ConnectionTab openConnectionTab(AppWindow window, ConnectionTarget target, ConnectionCallback callback) {
        return openConnectionTab(window, null, target, callback);
    }

    /**
     * Shows the target's connection in the connection tree, connecting again first (asking the
     * callback for credentials) when it was closed, and returns the node of its database (or of the
     * connection when the database is not listed). With a tab folder the focus stays in the folder,
     * otherwise it goes to the tree. Null when the target is incomplete or connecting fails.
     */
    static ConnectionTab openConnectionTab(AppWindow window, TabFolder folder, ConnectionTarget target,
            ConnectionCallback callback) {
        // An incomplete target is dropped before any connection attempt.
        if (target == null || !target.isComplete()) {
            return null;
        }
        Connection connection = target.getConnection();
        if (!connection.isConnected()) {
            try {
                // get() waits on the calling thread until the connection manager finishes,
                // including any credential questions asked through the callback.
                connection = reconnect(connection, callback).get();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers can still see it.
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                // The failure's cause is logged and its message shown in a dialog before null is
                // returned.
                Logger.warn(e.getCause(), "Could not connect to {}", connection.getDisplayName());
                MessageDialogs.showErrorMessage(AppWindow.getShell(), "Connection failed",
                        "Could not connect to " + connection.getDisplayName() + ": " + e.getCause().getMessage());
                return null;
            }
            if (connection == null) {
                return null; // the user cancelled
            }
        }
        // Focus goes to the tree when there is no usable folder; a live folder keeps it.
        return showInTree(window, connection, target.getDatabaseName(), folder == null || folder.isDisposed());
    }

    /**
     * As {@link #openConnectionTab(AppWindow, ConnectionTarget, ConnectionCallback)}, but a closed
     * connection is opened in the background and shown in the tree when it is ready; then null is
     * returned at once.
     */
    static ConnectionTab openConnectionTabAsync(AppWindow window, ConnectionTarget target,
            ConnectionCallback callback) {
        if (target == null || !target.isComplete()) {
            return null;
        }
        Connection connection = target.getConnection();
        // An already open connection is shown at once with focus on the tree; this is the only
        // path here that returns a node.
        if (connection.isConnected()) {
            return showInTree(window, connection, target.getDatabaseName(), true);
        }
        ListenableFuture<Connection> future = reconnect(connection, callback);
        // With Runnable::run the listener runs on whatever thread completes the future, so the
        // tree work is posted to the display thread.
        future.addListener(() -> {
            try {
                Connection opened = future.get();
                // A null result means connecting was cancelled, and nothing is shown.
                if (opened != null) {
                    SwtUtils.runOnDisplay(() -> showInTree(window, opened, target.getDatabaseName(), true));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A background failure is only logged; no dialog appears.
                Logger.warn(e.getCause(), "Could not connect to {}", connection.getDisplayName());
            }
        }, Runnable::run);
        return null;
    }

    private static ListenableFuture<Connection> reconnect(Connection connection, ConnectionCallback callback) {
        // Connects anew from the connection's config, so the returned Connection can be a
        // different object from the one passed in.
        return ConnectionManager.getInstance().connect(connection.getConfig(), null, null, callback);
    }

    private static ConnectionTab showInTree(AppWindow window, Connection connection, String database,
            boolean focusTree) {
        // A connection the window doesn't have yet is added first, so the tree can hold its
        // project node.
        if (!window.hasConnection(connection)) {
            window.connectTo(connection);
        }
        TreePanel tree = window.getTreePanel();
        ProjectNode project = tree.findProjectNode(connection);
        // No project node for the connection gives null, even after connectTo.
        if (project == null) {
            return null;
        }
        window.revealNode(project, focusTree);
        // An empty database name returns the project node; a name not found in the tree falls back
        // to it as well.
        ContainerNode node = database.isEmpty() ? null : tree.findContainer(connection, database);
        return node != null ? node : project;
    }
}
