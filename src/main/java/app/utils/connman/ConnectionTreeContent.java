package app.utils.connman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;

import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;

/**
 * The content of the connection manager's tree: the saved folders and connections below the
 * top-level folder, as {@link ManagerNode}s. It also expands and collapses the tree's folders.
 */
public class ConnectionTreeContent extends TreeRoot implements ITreeContentProvider, TreeExpander {

    private final TreeViewer viewer;
    private ManagerNode rootNode;
    private final Map<UUID, ManagerNode> nodes = new HashMap<>();

    ConnectionTreeContent(TreeViewer viewer) {
        this.viewer = viewer;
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

    // ---------------------------------------------------------------- ITreeContentProvider

    @Override
    public Object[] getElements(Object input) {
        ManagerNode root = getRootNode();
        return root == null ? new Object[0] : new Object[] {root};
    }

    @Override
    public Object[] getChildren(Object element) {
        return element instanceof ManagerNode node ? node.getChildren().toArray() : new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return element instanceof ManagerNode node ? node.parentNode() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return element instanceof ManagerNode node && !node.getChildren().isEmpty();
    }

    // ---------------------------------------------------------------- expanding

    @Override
    public void reset() {
        viewer.collapseAll();
        ManagerNode root = getRootNode();
        if (root != null) {
            viewer.setExpandedState(root, true);
        }
    }

    @Override
    public void expandAll() {
        viewer.expandAll();
    }

    @Override
    public void collapseAll() {
        viewer.collapseAll();
    }

    public void expandItem(Object node) {
        if (node != null) {
            viewer.setExpandedState(node, true);
        }
    }

    public void collapseItem(Object node) {
        if (node != null) {
            viewer.setExpandedState(node, false);
        }
    }

    /**
     * Expands the selected folders with all their sub-folders.
     */
    public void expandRecursively() {
        for (Object selected : viewer.getStructuredSelection().toList()) {
            viewer.expandToLevel(selected, AbstractTreeViewer.ALL_LEVELS);
        }
    }

    /**
     * Collapses the selected folders with all their sub-folders.
     */
    public void collapseRecursively() {
        for (Object selected : viewer.getStructuredSelection().toList()) {
            viewer.collapseToLevel(selected, AbstractTreeViewer.ALL_LEVELS);
        }
    }

    /**
     * All folder nodes of the tree.
     */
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
