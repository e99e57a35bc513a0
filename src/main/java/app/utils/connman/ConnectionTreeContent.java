/*
 * Builds the connection manager tree's nodes and serves them to the viewer. load reads the store's
 * hierarchy into a fresh id-to-node map, and while an Access Manager session is active it adds
 * each account with its managed connections. Only at the end does it replace the shared fields,
 * under the object's lock, so getElements, find and allNodes see either the old tree or the new
 * one. The viewer's top elements are the top-level folder node followed by the account nodes.
 * Expansion state is kept by TreeRoot under TREE_NAME.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.TreeViewer;

import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;
import sharing.ContextProvider;
import t3.access.AccessManager;
import t3.access.ConnectionNode;

/**
 * The content of the connection manager's tree: the saved folders and connections below the
 * top-level folder, then the Access Manager's accounts with their managed connections, as
 * {@link ManagerNode}s. Expanding and collapsing (and remembering it) is
 * done as in the other resource trees.
 */
public class ConnectionTreeContent extends TreeRoot {

    /**
     * The name the expanded folders of this tree are remembered under.
     */
    static final String TREE_NAME = "connectionManager";

    /**
     * rootNode and accountNodes are the viewer's top elements; nodes indexes every node by id,
     * account and managed ones included, for find.
     */
    private ManagerNode rootNode;
    private final List<ManagerNode> accountNodes = new ArrayList<>();
    private final Map<UUID, ManagerNode> nodes = new HashMap<>();

    ConnectionTreeContent(TreeViewer viewer) {
        super(viewer, ContextProvider.MONGODB_CONNECTION, TREE_NAME);
    }

    /**
     * Rebuilds the nodes from the store (call on any thread; the viewer is not touched).
     */
    synchronized void load(ConnectionStore store) {
        ConnectionStore.Hierarchy hierarchy = store.getHierarchy();
        Map<UUID, ManagerNode> built = new HashMap<>();
        ManagerNode root = new ManagerNode(hierarchy.getRoot());
        // built records every id placed so far. addChildren skips an id already placed, so an
        // entry reachable twice appears once and a cycle cannot recurse.
        built.put(root.getId(), root);
        addChildren(root, hierarchy, built);
        // The Access Manager's accounts (as loaded last) follow with their centrally managed connections,
        // while signed in.
        List<ManagerNode> accounts = new ArrayList<>();
        AccessManager access = AccessManager.getInstance();
        // Without the access manager, access or a session, accounts stays empty and only the local
        // tree is shown.
        if (access != null && access.isAccessEnabled() && access.hasSession()) {
            for (ConnectionNode account : access.peekConnections().getItems()) {
                ManagerNode accountNode = new ManagerNode(account.getConnection());
                built.put(accountNode.getId(), accountNode);
                for (ConnectionConfig managed : account.getChildren()) {
                    // The node that addChild returns is what find later gives for this managed
                    // connection's id.
                    built.put(managed.getId(), accountNode.addChild(new ManagerNode(managed)));
                }
                accounts.add(accountNode);
            }
        }
        // The swap happens only after everything has been built; if building throws, the previous
        // tree stays in place.
        nodes.clear();
        nodes.putAll(built);
        rootNode = root;
        accountNodes.clear();
        accountNodes.addAll(accounts);
    }

    private void addChildren(ManagerNode node, ConnectionStore.Hierarchy hierarchy, Map<UUID, ManagerNode> built) {
        for (SettingsItem child : hierarchy.getChildren(node.item)) {
            if (built.containsKey(child.getId())) {
                continue;
            }
            ManagerNode childNode = node.addChild(new ManagerNode(child));
            built.put(child.getId(), childNode);
            if (child.isFolder()) {
                addChildren(childNode, hierarchy, built);
            }
        }
    }

    synchronized ManagerNode getRootNode() {
        return rootNode;
    }

    synchronized ManagerNode find(UUID id) {
        return id == null ? null : nodes.get(id);
    }

    synchronized List<ManagerNode> allNodes() {
        // A copy is returned, so callers can iterate without holding the lock.
        return new ArrayList<>(nodes.values());
    }

    /**
     * The top-level folder with the saved entries below it, then the Access Manager's accounts.
     */
    @Override
    public synchronized Object[] getElements(Object input) {
        // Before the first load the root is null, so only account nodes, possibly none, are
        // returned.
        ManagerNode root = getRootNode();
        List<ManagerNode> elements = new ArrayList<>(accountNodes);
        if (root != null) {
            elements.add(0, root);
        }
        return elements.toArray();
    }

    /**
     * All folder nodes of the tree.
     */
    @Override
    public List<ResourceItem> getAllFolders() {
        // Folder nodes come out in the map's order, which is unspecified.
        List<ResourceItem> folders = new ArrayList<>();
        for (ManagerNode node : allNodes()) {
            if (node.isFolder()) {
                folders.add(node);
            }
        }
        return folders;
    }
}
