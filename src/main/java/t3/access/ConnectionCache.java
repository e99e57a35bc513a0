package t3.access;

/**
 * Cache for the connection tree.
 * <p>
 * Call {@link #setTree(ConnectionList)} to publish a new snapshot.
 */
public class ConnectionCache {

    /**
     * Follows the last setTree call: passing null marks the cache as not loaded again.
     */
    private boolean loaded = false;
    private ConnectionList tree;

    public ConnectionCache() {
    }

    /**
     * Returns a shallow copy of the cached connection tree.
     *
     * @return a new {@link ConnectionList} instance containing the same nodes
     */
    public ConnectionList getTree() {
        // Before any tree is set, callers get a fresh empty list rather than null.
        if (tree == null) {
            return new ConnectionList();
        }
        // Only the list is copied. The nodes are shared with the cached tree.
        return ConnectionList.copyOf(tree);
    }

    /**
     * Sets the cached tree and marks the cache as loaded.
     *
     * @param tree the new tree snapshot
     */
    public void setTree(ConnectionList tree) {
        this.tree = tree;
        this.loaded = this.tree != null;
    }

    /**
     * Indicates whether the cache has been loaded at least once.
     *
     * @return true if a tree snapshot has been set
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns the current tree instance without copying.
     *
     * @return the current {@link ConnectionList} or null if not yet loaded
     */
    public ConnectionList peekTree() {
        return tree;
    }
}
