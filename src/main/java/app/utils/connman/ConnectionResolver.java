/*
 * Maps a sidebar group node to a saved folder entry. A LocalResourcesNode maps to the store's
 * top-level folder, which is created if missing. Any other node maps to the first saved folder
 * with the node's name.
 */
package app.utils.connman;

import app.explorer.tree.GroupNode;
import app.explorer.tree.LocalResourcesNode;

/**
 * Finds the saved connection folder a group node of the resource tree (sidebar) stands for: the
 * "Local resources" node is the top-level folder, other folder nodes are found by name.
 */
public class ConnectionResolver {

    private final ConnectionManager manager;

    ConnectionResolver(ConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * The saved folder of the node, or null when there is none.
     */
    public Object resolve(GroupNode node) {
        if (node == null) {
            return null;
        }
        if (node instanceof LocalResourcesNode) {
            return ConnectionStore.getInstance().getRootItem();
        }
        String name = node.getName();
        // Matching is by exact, case-sensitive name only, so of two same-named folders in
        // different places the first in the manager's list wins.
        return manager.getConnections().stream()
                .filter(c -> c.isFolder() && c.getName().equals(name))
                .findFirst().orElse(null);
    }
}
