/*
 * Builds and filters the tree of saved queries and folders for a query browser on top of TreeRoot.
 * The constructor installs a kind filter at once, and attachFilter adds a name filter later; JFace
 * applies both to every element on each refresh. The filters read configure's settings and the
 * filter panel's state live, so a change takes effect on the next refresh. Reloads go through
 * reload, which then notifies the registered listeners. refreshNodes chains three steps in order:
 * reload, selection by id, and restoring the expanded folders.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Tree;

import app.explorer.tree.BookmarkItem;
import app.explorer.tree.GroupNode;
import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;
import app.utils.gui.DraftState;
import sharing.ContextProvider;
import t3.eldanex.gui.aggregation.type.AggregationType;
import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.sql.SqlQueryType;
import t3.eldanex.gui.store.FolderRegistry;
import t3.explorer.ResourceId;
import t3.explorer.tree.nodes.PersistedItem;
import t3.utils.bookmarks.QueryTabType;
import utils.collectionview.CollectionTypeId;

/**
 * The content of a Query Manager tree: the saved queries and folders, optionally only those of one
 * query tab's kind, filtered by the browser's filter text. Listeners are told after each reload.
 */
public class NodeTreeContent extends TreeRoot {

    protected final Tree control;
    private final boolean showBookmarks;
    private final boolean showFolders;
    /**
     * A CopyOnWriteArrayList lets a listener add or remove listeners while reload is iterating
     * over them, without a ConcurrentModificationException.
     */
    private final List<Runnable> reloadListeners = new CopyOnWriteArrayList<>();
    private QueryTabType tabType;
    private boolean onlyTabKind;
    private Object context;
    private DraftState filterPanel;

    /**
     * @param showBookmarks whether every saved query is shown regardless of the tab kind
     * @param showFolders   whether empty folders are shown while a filter is active
     */
    public NodeTreeContent(TreeViewer treeViewer, boolean showBookmarks, boolean showFolders) {
        this.control = treeViewer.getTree();
        this.showBookmarks = showBookmarks;
        this.showFolders = showFolders;
        super(treeViewer, ContextProvider.BOOKMARK, "QueryManager");
        // Every tree gets the kind filter; when showBookmarks is set and onlyTabKind is not, it
        // lets everything through.
        treeViewer.addFilter(new KindFilter());
    }

    /**
     * Sets the tab the tree serves. With onlyTabKind, a query tab's tree shows only queries of that
     * tab's kind (and the folders).
     */
    public void configure(boolean onlyTabKind, QueryTabType tabType) {
        this.onlyTabKind = onlyTabKind;
        this.tabType = tabType;
        // The refresh reruns the filters, so the new tab kind takes effect at once.
        treeViewer.refresh();
    }

    /** The host the tree belongs to (a bookmark tab or a query tab's dialog). */
    public void setContext(Object context) {
        this.context = context;
    }

    public Object getContext() {
        return context;
    }

    /** Filters the shown queries by the name typed into the filter panel. */
    public void attachFilter(DraftState filterPanel) {
        this.filterPanel = filterPanel;
        // Each call adds another NameFilter, and all of them read the same filterPanel field.
        treeViewer.addFilter(new NameFilter());
    }

    public void collapseNode(ResourceItem node) {
        removeExpansion(node);
    }

    /** The top-level nodes (local resources and shared folders). */
    public List<ResourceItem> getRoots() {
        return getTopLevelNodes();
    }

    /** The node selected when nothing else is: the local resources. */
    public Object getDefaultNode() {
        return getTopLevelNodes().isEmpty() ? null : getTopLevelNodes().get(0);
    }

    public void addListener(Runnable listener) {
        reloadListeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        reloadListeners.remove(listener);
    }

    @Override
    public void reload() {
        super.reload();
        // Listeners run after the rebuild, so they see the new nodes.
        reloadListeners.forEach(Runnable::run);
    }

    /** Rebuilds one group (after its folder changed). */
    public void updateFolder(GroupNode folder) {
        folder.initialize();
        treeViewer.refresh(folder);
        // Refreshing the folder can collapse its subtree; restoreAll reopens the remembered
        // expansions.
        restoreAll(treeViewer);
    }

    /** Reloads the tree and selects the nodes of the entries with these ids. */
    public void refreshNodes(List<String> ids) {
        // The selection is made right after the reload, before the expansions are restored.
        populate(ids, treeViewer);
        updateState();
    }

    /** Rebuilds the nodes, then selects and reveals those with the given ids. */
    protected void populate(List<String> ids, TreeViewer viewer) {
        reload();
        setSelectedIds(ids);
    }

    /** Brings the expanded folders back after a rebuild. */
    protected void updateState() {
        restoreAll(treeViewer);
    }

    /** Selects the nodes with these entry ids; the root folder's id selects the local resources. */
    public void setSelectedIds(List<String> ids) {
        // Nothing is done for null or empty ids, or for a disposed tree.
        if (ids == null || ids.isEmpty() || treeViewer.getTree().isDisposed()) {
            return;
        }
        List<Object> selection = new ArrayList<>();
        // The root folder has no node of its own, so its id maps to the first top-level node. For
        // example, ids holding the root id and "7" select the local resources plus any node whose
        // id is "7".
        if (ids.contains(String.valueOf(FolderRegistry.getRootId())) && getDefaultNode() != null) {
            selection.add(getDefaultNode());
        }
        collect(getTopLevelNodes(), ids, selection);
        // Each node is revealed (its ancestors expanded) before the whole selection is set.
        selection.forEach(node -> treeViewer.reveal(node));
        treeViewer.setSelection(new StructuredSelection(selection), true);
    }

    /**
     * Walks the tree depth first and adds every PersistedItem whose id is in ids. The walk also
     * goes into the children of a match, so nested matches are collected too.
     */
    private static void collect(Collection<ResourceItem> nodes, List<String> ids, List<Object> found) {
        for (ResourceItem node : nodes) {
            if (node instanceof PersistedItem item && ids.contains(item.getId())) {
                found.add(node);
            }
            collect(node.getChildren(), ids, found);
        }
    }

    /** Takes the nodes of these resources out of the tree until the next reload. */
    public void removeResources(List<ResourceId> ids) {
        // Resource ids are numbers, so they are turned into strings to compare with the node ids.
        List<String> keys = ids.stream().map(id -> String.valueOf(id.getId())).toList();
        List<Object> found = new ArrayList<>();
        collect(getTopLevelNodes(), keys, found);
        for (Object node : found) {
            ResourceItem item = (ResourceItem) node;
            // Top-level nodes have no parent, so they are only removed from the viewer.
            if (item.getParent() != null) {
                item.getParent().getChildren().remove(item);
            }
            treeViewer.remove(item);
        }
    }

    /**
     * Maps the tab kind to the resource type id of its queries. It returns null when there is no
     * tab or the tab kind has no type id, and that switches the kind filter off.
     */
    private String tabTypeId() {
        if (tabType == null) {
            return null;
        }
        return switch (tabType) {
            case COLLECTION_TAB -> CollectionTypeId.typeId();
            case SQL_TAB -> SqlQueryType.typeId();
            case AGGREGATION_EDITOR -> AggregationType.typeId();
            case INTELLI_SHELL -> ScriptType.typeId();
            default -> null;
        };
    }

    /** Shows only the tab kind's queries when asked to. */
    private final class KindFilter extends ViewerFilter {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            String typeId = tabTypeId();
            // && binds tighter than ||, so everything passes in three cases: showBookmarks is set
            // without onlyTabKind, the tab has no type id, or the node is not a BookmarkItem.
            // Example: an SQL tab with onlyTabKind keeps the folders and the entries whose type
            // equals SqlQueryType.typeId(), and hides aggregation queries.
            if (showBookmarks && !onlyTabKind || typeId == null || !(element instanceof BookmarkItem item)) {
                return true;
            }
            return item.isFolder() || typeId.equals(item.getEntry().getType());
        }
    }

    /** Shows the queries whose name contains the filter text, and the folders leading to them. */
    private final class NameFilter extends ViewerFilter {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Everything passes while no panel is attached or its filter is off.
            if (filterPanel == null || !filterPanel.isFilterActive() || !(element instanceof ResourceItem item)) {
                return true;
            }
            String text = filterPanel.getFilterText();
            // Both sides are lowercased, so the match ignores case: "orders" matches "Daily
            // Orders".
            return text == null || text.isBlank() || matches(item, text.toLowerCase());
        }

        private boolean matches(ResourceItem item, String text) {
            if (item instanceof BookmarkItem bookmark && !bookmark.isFolder()) {
                return bookmark.getName().toLowerCase().contains(text);
            }
            // A folder stays when any descendant query matches. Because the check recurses, one
            // deep match keeps every folder on its path.
            boolean childMatches = item.getChildren().stream().anyMatch(child -> matches(child, text));
            // A folder with no children at all is kept only when showFolders was set; a non-empty
            // folder without matches is hidden.
            return childMatches || showFolders && item.getChildren().isEmpty();
        }
    }
}
