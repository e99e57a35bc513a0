/*
 * Supplies the JFace tree viewer with the resource nodes and keeps them in step with the stores.
 * The constructor builds the top-level list once and hands it to the expansion store. reload
 * rebuilds each group in place, refreshes the viewer and restores remembered expansions;
 * refreshTopLevelNodes first replaces the list's contents. initialize hooks viewer expansion, the
 * query registry and the static set of open trees, and undoes the last two when the tree widget is
 * disposed. Shared-folder actions go through unshareNode and then to each registered listener.
 */
package app.explorer.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import app.utils.connman.TreeExpander;
import sharing.ContextProvider;
import sharing.SharedEntity;
import t3.eldanex.gui.bookmark.TreeExpansionStore;
import t3.eldanex.gui.store.FolderRegistry;
import t3.git.GitService;
import t3.n.cache.SharedFolderCache;
import t3.utils.swt.SwtUtils;

/**
 * The content of a resource tree: the local resources and, with team sharing, one node per shared
 * folder. It rebuilds the nodes when the saved queries change, keeps the expanded folders between
 * sessions and tells its listeners about actions on shared folders.
 */
public class TreeRoot extends TreeExpansionStore implements ITreeContentProvider, TreeExpander {

    /** The trees currently shown (for expanding a node in whichever tree shows it). */
    private static final Set<TreeRoot> OPEN_TREES = new CopyOnWriteArraySet<>();

    protected final TreeViewer treeViewer;
    protected final ContextProvider contextProvider;
    private final List<ResourceItem> topLevelNodes;
    /**
     * A copy-on-write list lets listeners add or remove themselves while onNodeAction is
     * notifying.
     */
    private final List<BiConsumer<HashedNode, String>> nodeListeners = new CopyOnWriteArrayList<>();

    public TreeRoot(TreeViewer viewer, ContextProvider contextProvider, String tabName) {
        // Nodes and fields are set up before super(...), so they are already set when the
        // superclass constructor calls back into this object, as it does with initialize.
        List<ResourceItem> nodes = buildTopLevelNodes(contextProvider);
        this.treeViewer = viewer;
        this.contextProvider = contextProvider;
        this.topLevelNodes = nodes;
        super(viewer, nodes, tabName);
    }

    private static List<ResourceItem> buildTopLevelNodes(ContextProvider contextProvider) {
        List<ResourceItem> nodes = new ArrayList<>();
        // The local resources always come first. The Git group is added only when every kind is
        // shown and at least one repository exists.
        nodes.add(new LocalResourcesNode(contextProvider));
        if (contextProvider == null && !GitService.getRepositories().isEmpty()) {
            nodes.add(new ContextItem());
        }
        // Each shared folder becomes a HashedNode, built and initialized now. Entries that are not
        // SharedEntity are skipped, and a failing cache is logged so the local nodes still show.
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            try {
                for (Object folder : SharedFolderCache.INSTANCE.getSharedFolders()) {
                    if (folder instanceof SharedEntity entity) {
                        nodes.add(new HashedNode(entity, contextProvider));
                    }
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Shared folders could not be listed");
            }
        }
        // The list is mutable, because reload and refreshTopLevelNodes change it in place.
        return nodes;
    }

    /** Starts following the viewer's expansion and the saved-query store. */
    @Override
    public void initialize() {
        // Expansions made by the user are recorded and collapses forgotten; restoreAll later
        // replays them.
        treeViewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                if (event.getElement() instanceof ResourceItem item) {
                    expandNode(item);
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                if (event.getElement() instanceof ResourceItem item) {
                    removeExpansion(item);
                }
            }
        });
        // Runs inside the super constructor, so the listener is a local rather than a field.
        Runnable storeListener = this::onStoreChanged;
        FolderRegistry.INSTANCE.addListener(storeListener);
        OPEN_TREES.add(this);
        // Without this, the registry would keep calling a disposed tree, and OPEN_TREES would keep
        // it reachable.
        treeViewer.getTree().addDisposeListener(e -> {
            FolderRegistry.INSTANCE.removeListener(storeListener);
            OPEN_TREES.remove(this);
        });
    }

    private void onStoreChanged() {
        // The rebuild is moved onto the tree's UI thread, where widget calls are allowed.
        SwtUtils.runInUi(treeViewer.getTree(), (Runnable) this::onRedraw);
    }

    /** Called (on the UI thread) after the stores changed; rebuilds the tree by default. */
    public void onRedraw() {
        reload();
    }

    /** Rebuilds every node from the stores, then restores the expanded folders. */
    public void reload() {
        // The Git group appears with the first registered repository.
        if (contextProvider == null && topLevelNodes.stream().noneMatch(ContextItem.class::isInstance)
                && !GitService.getRepositories().isEmpty()) {
            // The Git group is only ever added here, never removed; once no repository is left,
            // only refreshTopLevelNodes drops it.
            topLevelNodes.add(new ContextItem());
        }
        // Only GroupNode entries are rebuilt; each one's initialize empties it and refills it.
        topLevelNodes.forEach(node -> {
            if (node instanceof GroupNode group) {
                group.initialize();
            }
        });
        // After disposal, the nodes are still rebuilt, but the viewer is left alone.
        if (!treeViewer.getTree().isDisposed()) {
            treeViewer.refresh();
            restoreAll(treeViewer);
        }
    }

    /** Lists the top-level nodes again (shared folders may have come or gone), then reloads. */
    public void refreshTopLevelNodes() {
        List<ResourceItem> nodes = buildTopLevelNodes(contextProvider);
        // The list is refilled in place because the field is final and the same list object was
        // passed to the superclass.
        topLevelNodes.clear();
        topLevelNodes.addAll(nodes);
        reload();
    }

    public static Set<TreeRoot> getOpenTrees() {
        return OPEN_TREES;
    }

    public List<ResourceItem> getTopLevelNodes() {
        return topLevelNodes;
    }

    // ---------------------------------------------------------------- content provider

    @Override
    public Object[] getElements(Object inputElement) {
        // The input element is ignored; the top-level nodes are the roots for any input.
        return topLevelNodes.toArray();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return parentElement instanceof ResourceItem item ? item.getChildren().toArray() : new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return element instanceof ResourceItem item ? item.getParent() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Uses actual children rather than isExpandable, so an empty query or task section shows
        // no expand arrow.
        return element instanceof ResourceItem item && !item.getChildren().isEmpty();
    }

    // ---------------------------------------------------------------- expanding

    public void expandItem(ResourceItem item) {
        // Level 1 opens just this node; the expansion is then recorded so that it survives a
        // reload.
        treeViewer.expandToLevel(item, 1);
        expandNode(item);
    }

    public void collapseItem(ResourceItem item) {
        // The whole subtree is closed in the widget, and this node's expansion is removed from the
        // store.
        treeViewer.collapseToLevel(item, AbstractTreeViewer.ALL_LEVELS);
        removeExpansion(item);
    }

    /** Expands the selected nodes and everything below them. */
    public void expandRecursively() {
        for (Object element : treeViewer.getStructuredSelection().toList()) {
            treeViewer.expandToLevel(element, AbstractTreeViewer.ALL_LEVELS);
            if (element instanceof ResourceItem item) {
                // The subtree's stored state is updated to match what the widget now shows.
                updateSubtree(item, true);
            }
        }
    }

    /** Collapses the selected nodes and everything below them. */
    public void collapseRecursively() {
        for (Object element : treeViewer.getStructuredSelection().toList()) {
            treeViewer.collapseToLevel(element, AbstractTreeViewer.ALL_LEVELS);
            if (element instanceof ResourceItem item) {
                updateSubtree(item, false);
            }
        }
    }

    /** Every node that can hold other nodes. */
    public List<ResourceItem> getAllFolders() {
        List<ResourceItem> folders = new ArrayList<>();
        topLevelNodes.forEach(node -> collectFolders(node, folders));
        return folders;
    }

    private static void collectFolders(ResourceItem node, List<ResourceItem> folders) {
        // Example: a group whose QueryFolder holds two childless bookmarks yields the group and
        // the QueryFolder. The bookmarks are not counted, and neither is an empty section, even
        // though it expands.
        if (!node.getChildren().isEmpty()) {
            folders.add(node);
            node.getChildren().forEach(child -> collectFolders(child, folders));
        }
    }

    @Override
    public void expandAll() {
        treeViewer.expandAll();
        // The widget's new state is read back into the store rather than computed.
        captureExpanded(treeViewer);
    }

    @Override
    public void collapseAll() {
        treeViewer.collapseAll();
        captureExpanded(treeViewer);
    }

    /** Only the top-level nodes expanded. */
    @Override
    public void reset() {
        treeViewer.collapseAll();
        // Level 2 shows the top-level nodes opened one level, with everything deeper closed.
        treeViewer.expandToLevel(2);
        captureExpanded(treeViewer);
    }

    // ---------------------------------------------------------------- shared folder actions

    public void addListener(BiConsumer<HashedNode, String> listener) {
        nodeListeners.add(listener);
    }

    public void removeListener(BiConsumer<HashedNode, String> listener) {
        nodeListeners.remove(listener);
    }

    /** Tells the listeners that the item with the id in the shared folder changed. */
    @Override
    public void onNodeAction(HashedNode node, String id) {
        // unshareNode runs first; the listeners then run in the order in which they were added.
        unshareNode(node, id);
        nodeListeners.forEach(listener -> listener.accept(node, id));
    }
}
