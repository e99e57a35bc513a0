/*
 * Keeps a named tree of nodes, each linked to its parent and listing its children; subclasses fill
 * in children from the server through fetchChildren. Reading children through getChildren or
 * findChild first runs ensureLoaded, which finds the connection by walking up to the ProjectNode
 * and loads at most once. invalidate and refreshNode reset that, so server-listed nodes are read
 * again while fixed folders and user-added nodes stay. Node constructors attach themselves to
 * their parent, so creating a node is how it enters the tree.
 */
package t3.utils.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;

/**
 * A node of a connection tree: a connection ({@link ProjectNode}), a database ({@link ContainerNode}),
 * a folder inside a database ({@link GroupNode}) or a collection ({@link CollectionNode}). Nodes
 * whose children come from the server load them on first use.
 */
public abstract class ConnectionTab {

    private String name;
    private ConnectionTab parent;
    /**
     * Copy-on-write, so loops over the children keep working while another thread adds or removes
     * nodes.
     */
    private final List<ConnectionTab> children = new CopyOnWriteArrayList<>();
    /**
     * Set after one load attempt, whether it worked or not; only invalidate clears it.
     */
    private volatile boolean loaded;
    private volatile Throwable loadError;

    protected ConnectionTab(String name, ConnectionTab parent) {
        this.name = name;
        this.parent = parent;
        // Because registration happens here, a subclass instance has already joined its parent
        // before its own constructor sets its fields.
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The parent node; it stays set after {@link #remove()} so the old parent can be refreshed.
     */
    public ConnectionTab getParent() {
        return parent;
    }

    public List<ConnectionTab> getChildren() {
        ensureLoaded();
        return Collections.unmodifiableList(children);
    }

    /**
     * The child with this name, or null.
     */
    public ConnectionTab findChild(String childName) {
        ensureLoaded();
        for (ConnectionTab child : children) {
            if (child.getName() != null && child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Takes this node out of its parent's children.
     */
    public void remove() {
        if (parent != null) {
            parent.children.remove(this);
        }
    }

    public boolean isRemoved() {
        // A node with no parent (a root) never counts as removed.
        return parent != null && !parent.children.contains(this);
    }

    /**
     * The connection node this node belongs to, or null.
     */
    public ProjectNode getConnectionNode() {
        ConnectionTab node = this;
        // Climbs the parents until it reaches a ProjectNode; a chain that has none yields null.
        while (node != null && !(node instanceof ProjectNode)) {
            node = node.getParent();
        }
        return (ProjectNode) node;
    }

    public Connection getConnection() {
        ProjectNode project = getConnectionNode();
        return project == null ? null : project.getConnection();
    }

    /**
     * The names of the nodes above this one, from the connection down, joined by "/".
     */
    public String getPath() {
        List<String> names = new ArrayList<>();
        // Starts at the parent, so the node's own name is left out: a collection under "conn",
        // database "shop" and folder "Collections" gives "conn/shop/Collections".
        for (ConnectionTab node = getParent(); node != null; node = node.getParent()) {
            names.add(0, node.getName());
        }
        return String.join("/", names);
    }

    // ---------------------------------------------------------------- children from the server

    /**
     * Creates the children this node has on the server; nodes without such children keep the
     * default, which adds none.
     */
    protected void fetchChildren(Connection connection) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The error of the last load, or null if it worked.
     */
    protected Throwable getLoadError() {
        return loadError;
    }

    /**
     * Loads the children if that has not happened yet (on the calling thread), then tells the
     * callback.
     */
    public void load(Consumer<? super ConnectionTab> onLoaded) {
        ensureLoaded();
        if (onLoaded != null) {
            onLoaded.accept(this);
        }
    }

    protected synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        Connection connection = getConnection();
        // Without a live connection nothing is marked loaded, so the next call tries again.
        if (connection == null || !connection.isConnected()) {
            return;
        }
        try {
            fetchChildren(connection);
            loadError = null;
        } catch (RuntimeException e) {
            Logger.warn(e, "Loading the children of {} failed", getName());
            // The failure is kept for getLoadError and the node still counts as loaded, so it does
            // not retry until invalidate.
            loadError = e;
        }
        loaded = true;
    }

    /**
     * Forgets the children read from the server, so the next use reads them again.
     */
    public synchronized void invalidate() {
        // Drops server-listed children first, then resets the kept ones (folders and user-added
        // nodes) recursively so that their server children are read again too.
        children.removeIf(ConnectionTab::isFromServer);
        children.forEach(ConnectionTab::invalidate);
        loaded = false;
        loadError = null;
    }

    /**
     * Reads the children again from the server now.
     */
    public void refreshNode() {
        invalidate();
        // Reloads only this node's own level; deeper nodes load when they are next used.
        ensureLoaded();
    }

    /**
     * True for nodes that were created from what the server listed, as opposed to fixed folders
     * and nodes added by the user for planning.
     */
    protected boolean isFromServer() {
        return false;
    }

    /**
     * The child of this class with this name, or null; does not load.
     */
    protected <T extends ConnectionTab> T existingChild(String childName, Class<T> type) {
        for (ConnectionTab child : children) {
            // Matches both class and name, so a node of another class with the same name is
            // ignored; childName must not be null.
            if (type.isInstance(child) && childName.equals(child.getName())) {
                return type.cast(child);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
