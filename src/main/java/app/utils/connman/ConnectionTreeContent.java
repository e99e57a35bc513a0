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

/**
 * The content of the connection manager's tree: the saved folders and connections below the
 * top-level folder, as {@link ManagerNode}s. Expanding and collapsing (and remembering it) is
 * done as in the other resource trees.
 */
public class ConnectionTreeContent extends TreeRoot {

    /**
     * The name the expanded folders of this tree are remembered under.
     */
    static final String TREE_NAME = "connectionManager";

    private ManagerNode rootNode;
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
        built.put(root.getId(), root);
        addChildren(root, hierarchy, built);
        nodes.clear();
        nodes.putAll(built);
        rootNode = root;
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
        return new ArrayList<>(nodes.values());
    }

    /**
     * The top-level folder with the saved entries below it.
     */
    @Override
    public Object[] getElements(Object input) {
        ManagerNode root = getRootNode();
        return root == null ? new Object[0] : new Object[] {root};
    }

    /**
     * All folder nodes of the tree.
     */
    @Override
    public List<ResourceItem> getAllFolders() {
        List<ResourceItem> folders = new ArrayList<>();
        for (ManagerNode node : allNodes()) {
            if (node.isFolder()) {
                folders.add(node);
            }
        }
        return folders;
    }
}
