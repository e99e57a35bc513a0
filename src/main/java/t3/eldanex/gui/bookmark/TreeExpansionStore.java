package t3.eldanex.gui.bookmark;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import app.explorer.tree.GroupNode;
import app.explorer.tree.HashedNode;
import app.explorer.tree.LocalResourcesNode;
import app.explorer.tree.NodeList;
import t3.explorer.tree.nodes.PersistedItem;
import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;
import app.utils.AppDirectories;
import app.utils.FeatureFlag;
import app.utils.SettingsStore;
import t3.utils.swt.SwtUtils;

/**
 * Keeps the expanded elements of each tab's tree, split into a local and a shared cache, and
 * persists both to the settings file. All cache state is static, so every instance sees the same
 * per-tab maps.
 */
public abstract class TreeExpansionStore {
    private static final int FILE_VERSION = 2;
    private static final String VERSION_KEY = "VERSION";
    private static final String EXPANDED_NODES_KEY = "EXPANDED_NODES";
    private static final String EXPANDED_NODES_SHARED_KEY = "EXPANDED_NODES_SHARED";
    private static final String FILE_NAME = "query-manager.settings";
    private static final int MAX_ENTRIES_PER_TAB = 100;
    private static final String LOCAL_KEY = "local0";

    private final TreeViewer viewer;
    /**
     * Tab name to (top-level node to the expanded elements under it). Insertion order matters:
     * eviction in addChild removes the oldest top-level key.
     */
    private static Map<String, LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>>> localStatesByTab = new HashMap<>();
    private static final Map<String, LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>>> sharedStatesByTab = new HashMap<>();
    /**
     * Shared entries whose top-level node was not among the content nodes at load time. They are
     * keyed by tab, then by hex object id, and wait here for unshareNode.
     */
    private static Map<String, LinkedHashMap<String, Set<String>>> pendingStates = new HashMap<>();
    /**
     * Settings are read at most once. Only the first instance's nodes are matched against the
     * file.
     */
    private static boolean loaded = false;

    private static boolean pendingLocal = false;
    private static boolean pendingShared = false;

    private final LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> localExpanded;
    private LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> sharedExpanded;
    private final String tabName;
    protected final BiConsumer<HashedNode, String> saveCallback;

    public  TreeExpansionStore(TreeViewer viewer, List nodes, String tabName) {
        this.viewer = viewer;
        // Must run before the tab's maps are fetched below, because loadLocal replaces
        // localStatesByTab and loadShared fills sharedStatesByTab.
        loadSettings(nodes);
        this.tabName = tabName;
        // The map is put back even when it was just created, so this instance and the static map
        // share one object and snapshot sees this instance's changes.
        this.localExpanded = localStatesByTab.getOrDefault(tabName, new LinkedHashMap<>());
        this.sharedExpanded = sharedStatesByTab.getOrDefault(tabName, new LinkedHashMap<>());
        localStatesByTab.put(tabName, localExpanded);
        sharedStatesByTab.put(tabName, sharedExpanded);
        // initialize() runs inside this constructor, before subclass field initializers, so it can
        // rely only on fields assigned here.
        saveCallback = this::onNodeAction;
        initialize();
    }

    /**
     * Records the viewer's currently expanded elements, replacing the local expanded cache.
     * Nothing happens if the viewer is null.
     *
     * @param viewer the TreeViewer currently being used
     */
    public void captureExpanded(TreeViewer viewer) {
        if (viewer == null) return;
        // Only the local cache is replaced; shared entries stay. Each expandNode below saves, so
        // the file is written once per expanded element.
        this.localExpanded.clear();
        Object[] expandedNodes = viewer.getExpandedElements();
        Arrays.stream(expandedNodes).forEach(node -> {
            if (node instanceof ResourceItem) expandNode((ResourceItem) node);
        });
    }

    /**
     * pendingLocal is set when some shared key still waits for its top-level node. pendingShared
     * is set when some shared key was matched.
     */
    public static boolean hasSharedOnlyPending() {
        return !pendingLocal && pendingShared;
    }

    private void addChild(LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> target, ResourceItem parent, ResourceItem child) {
        // The limit counts top-level keys, not elements. Eviction happens even if parent is
        // already a key, so the map never exceeds 100 keys: at 100 keys, one is dropped and at
        // most one is added.
        if (target.size() >= MAX_ENTRIES_PER_TAB) {
            Iterator<Map.Entry<ResourceItem, LinkedHashSet<ResourceItem>>> iter = target.entrySet().iterator();
            iter.next();
            iter.remove();
        }
        // An existing parent keeps its original position, so eviction follows first insertion, not
        // latest use.
        target.computeIfAbsent(parent, node -> new LinkedHashSet<>());
        target.get(parent).add(child);
    }

    /**
     * Record an expanded element in the expanded cache.
     *
     * @param parent the top-level node the element belongs to
     * @param child the element that was expanded
     * @param local whether the element belongs to the local cache
     */
    private void recordExpansion(ResourceItem parent, ResourceItem child, boolean local) {
        // A node that is its own top-level node is recorded only when it has no parent; otherwise
        // nothing is stored or saved.
        if (parent == child && parent.getParent() != null) return;
        if (local) addChild(this.localExpanded, parent, child);
        else if (FeatureFlag.TEAM_SHARING.isEnabled()) addChild(this.sharedExpanded, parent, child);
        saveSettings();
    }

    /**
     * Remove an expanded element in the cache.
     *
     * @param node the node being removed.
     */
    public void removeExpansion(ResourceItem node) {
        if (node == null) return;
        ResourceItem parent = node.getTopLevelNode();
        // A local node whose top-level node has no local entry falls through to the shared map.
        // The key stays even if its set becomes empty.
        if (node.isLocal() && this.localExpanded.containsKey(parent)) this.localExpanded.get(parent).remove(node);
        else if (this.sharedExpanded.containsKey(parent)) this.sharedExpanded.get(parent).remove(node);
        saveSettings();
    }

    /**
     * Record an expanded element in the expanded cache.
     *
     * @param node the element that was expanded
     */
    public void expandNode(ResourceItem node) {
        if (node != null) recordExpansion(node.getTopLevelNode(), node, node.isLocal());
    }

    /**
     * Updates a subtree in the expanded element cache.
     * @param node the folder to update
     * @param expand whether the folder and its children were expanded or collapsed
     */
    public void updateSubtree(ResourceItem node, boolean expand) {
        if (node == null) return;
        ResourceItem parent = node.getTopLevelNode();
        // Only this node is recorded here; descendants are handled by the recursion below.
        if (expand) recordExpansion(parent, node, node.isLocal());
        else {
            if (!node.isLocal()) {
                if (this.sharedExpanded.containsKey(parent)) {
                    // Collapsing a GroupNode drops its top-level node's whole entry. Any other
                    // node only removes itself.
                    if (node instanceof GroupNode) this.sharedExpanded.remove(parent);
                    else this.sharedExpanded.get(parent).remove(node);
                }
            } else {
                if (this.localExpanded.containsKey(parent)) {
                    if (node instanceof GroupNode) this.localExpanded.remove(parent);
                    else this.localExpanded.get(parent).remove(node);
                }
            }
            saveSettings();
        }
        // Only descendants that have children are visited, so leaves are never recorded. Each
        // visited node saves once when collapsing.
        node.getChildren().forEach(desc -> {
            if (!desc.getChildren().isEmpty()) updateSubtree(desc, expand);
        });
    }

    /**
     * Apply the updates stored in the expanded element cache
     *
     * @param viewer the TreeViewer to apply the restoration to
     */
    public void restoreAll(TreeViewer viewer) {
        if (viewer == null) return;
        // Redraw is restored in finally even if a restore throws. Local entries are expanded
        // before shared ones.
        viewer.getTree().setRedraw(false);
        try {
            restoreLocal(viewer);
            restoreShared(viewer);
        } finally {
            viewer.getTree().setRedraw(true);
        }
    }

    /**
     * Restore expanded elements from the local expanded element cache.
     * @param viewer the TreeViewer to apply the restoration to.
     */
    public void restoreLocal(TreeViewer viewer) {
        if (viewer == null) return;
        if (!localExpanded.isEmpty()) expandAll(viewer, localExpanded);
    }

    /**
     * Restore expanded elements from the shared expanded element cache.
     * @param viewer the TreeViewer to apply the restoration to.
     */
    public void restoreShared(TreeViewer viewer) {
        if (viewer == null) return;
        if (FeatureFlag.TEAM_SHARING.isEnabled() && !sharedExpanded.isEmpty()) expandAll(viewer, sharedExpanded);
    }

    /**
     * Each top-level key is expanded, then its recorded descendants in insertion order. Null
     * descendants are skipped.
     */
    private void expandAll(TreeViewer viewer, LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> source) {
        source.keySet().forEach(node -> {
            SwtUtils.runInUi(
                    viewer,
                    (Runnable) () -> viewer.setExpandedState(node, true)
            );
            LinkedHashSet<ResourceItem> descendants = source.get(node);
            if (descendants.isEmpty()) return;
            descendants.forEach(desc -> {
                if (desc != null) {SwtUtils.runInUi(
                        viewer,
                        (Runnable) () -> viewer.setExpandedState(desc, true)
                );}
            });
        });
    }

    /**
     * @param forTeam whether to take the shared expanded cache instead of the local expanded cache for persistent saving.
     * @return a representation of the current cache in its simple String-keyed form.
     */
    @SuppressWarnings("java:S1168")
    private static Map snapshot(boolean forTeam) {
        if (forTeam) return toSerializable(sharedStatesByTab);
        return toSerializable(localStatesByTab);
    }

    @SuppressWarnings("java:S1168")
    private static Map toSerializable(Map<String, LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>>> states) {
        // Result shape: tab, then "local0" or a hex object id, then a set of item ids. Only
        // PersistedItem elements survive, and the id sets lose their order.
        Map<String, Map<String, Set<String>>> result = new HashMap<>();
        states.forEach((tabName, expLookup) -> {
           Map<String, Set<String>> tabMap = new LinkedHashMap<>();
           expLookup.forEach((expander, expanded) -> {
               Set<String> strs = expanded.stream()
                       .filter(PersistedItem.class::isInstance)
                       .map(PersistedItem.class::cast)
                       .map(PersistedItem::getId)
                       .collect(Collectors.toSet());
               // Every LocalResourcesNode key maps to "local0", so only the last one in a tab is
               // kept. HashedNode keys are written only with team sharing on; any other key is
               // dropped.
               if (expander instanceof LocalResourcesNode) tabMap.put(LOCAL_KEY, strs);
               else if (FeatureFlag.TEAM_SHARING.isEnabled() && expander instanceof HashedNode) {
                   tabMap.put(((HashedNode)expander).getDescriptor().getObjectId().toHexString(), strs);
               }
           });
            result.put(tabName, tabMap);
        });
        return result;
    }

    /**
     * Loads the shared expanded element cache given a list of top-level nodes.
     * @param flatExpandedStates a representation of the ID-keyed shared expanded element cache
     * @param contentNodes the top-level nodes to restore the cache to
     */
    private static void loadShared(Map<String, LinkedHashMap<String, Set<String>>> flatExpandedStates, List contentNodes) {
        // Pending state is reset even when sharing is off or the input is empty.
        pendingStates = new HashMap<>();
        if (!FeatureFlag.TEAM_SHARING.isEnabled()) return;
        if (flatExpandedStates == null || flatExpandedStates.isEmpty()) return;
        flatExpandedStates.forEach((tabName, mapped) -> {
            LinkedHashMap<String, Set<String>> tabPending = new LinkedHashMap<>();
            LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> tabExpLookup = new LinkedHashMap<>();
            // A tab with no entries changes neither pendingStates nor sharedStatesByTab.
            if (mapped == null || mapped.isEmpty()) return;
            mapped.keySet().forEach(emp -> {
                ResourceItem parent = (ResourceItem) contentNodes.stream()
                        .filter(HashedNode.class::isInstance)
                        .filter(n -> ((HashedNode)n).getDescriptor().getObjectId().toHexString().equals(emp))
                        .findFirst()
                        .orElse(null);
                // An unmatched key is parked with its saved ids until unshareNode can resolve it.
                if (parent == null) {
                    tabPending.computeIfAbsent(emp, mapped::get);
                    return;
                }
                Set<String> expandedIds = mapped.get(emp);
                // A matched key gets an entry even if no descendant matches, so restore still
                // expands the top-level node.
                tabExpLookup.computeIfAbsent(parent, e -> new LinkedHashSet<>());
                Stack expanded = childStack(parent);
                while (!expanded.isEmpty()) {
                    ResourceItem element = (ResourceItem) expanded.pop();
                    // A failure on one element is logged and the walk continues with the rest of
                    // the stack.
                    try {
                        if (element instanceof PersistedItem) {
                            PersistedItem item = (PersistedItem)element;
                            // An element is restored only if it is expandable, has a model, and
                            // its id was saved.
                            if (element.isExpandable() && item.getModel() != null && expandedIds.contains(item.getId())){
                                tabExpLookup.get(parent).add(item);
                            }
                        }
                        if (!element.getChildren().isEmpty()) {
                            expanded.addAll(Arrays.stream(element.getChildren().toArray())
                                    .filter(PersistedItem.class::isInstance)
                                    .map(PersistedItem.class::cast)
                                    .toList());
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
            pendingStates.put(tabName, tabPending);
            // Replaces any shared entry already held for this tab.
            sharedStatesByTab.put(tabName, tabExpLookup);
            if (!tabPending.isEmpty()) pendingLocal = true;
            if (!tabExpLookup.isEmpty()) pendingShared = true;
        });
    }

    /**
     * Loads the local expanded element cache given a list of top-level nodes.
     * @param flatExpandedStates the ID-keyed representation of the local expanded element cache
     * @param contentNodes the top-level nodes to restore the cache to
     */
    private static void loadLocal(Map<String, LinkedHashMap<String, Set<String>>> flatExpandedStates, List contentNodes) {
        // Replaced rather than cleared; this runs before any instance has fetched its tab's map.
        localStatesByTab = new HashMap<>();
        if (flatExpandedStates == null || flatExpandedStates.isEmpty()) return;
        flatExpandedStates.forEach((tabName, mapped) -> {
            LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> tabExpLookup = new LinkedHashMap<>();
            if (mapped == null || mapped.isEmpty()) return;
            mapped.keySet().forEach(emp -> {
                ResourceItem parent = null;
                // Only the "local0" key is resolved, to the first local top-level node; other keys
                // are ignored.
                if (emp.equals(LOCAL_KEY))
                    parent = (ResourceItem) contentNodes.stream()
                            .filter(ResourceItem::isLocal)
                            .findFirst()
                            .orElse(null);
                if (parent == null) return;
                Set<String> expandedIds = mapped.get(emp);
                tabExpLookup.computeIfAbsent(parent, e -> new LinkedHashSet<>());
                Stack expanded = childStack(parent);
                while (!expanded.isEmpty()) {
                    ResourceItem element = (ResourceItem) expanded.pop();
                    if (element instanceof PersistedItem) {
                        PersistedItem item = (PersistedItem)element;
                        if (element.isExpandable() && item.getModel() != null && expandedIds.contains(item.getId())){
                            tabExpLookup.get(parent).add(element);
                        }
                    }
                    if (!element.getChildren().isEmpty()) {
                        expanded.addAll(Arrays.stream(element.getChildren().toArray())
                                .filter(PersistedItem.class::isInstance)
                                .map(PersistedItem.class::cast)
                                .toList());
                    }
                }
            });
            localStatesByTab.put(tabName, tabExpLookup);
        });
    }

    /**
     * @return the top-level nodes of the viewer's content provider, or an empty list
     */
    private List getContentNodes() {
        // With no TreeRoot provider, unshareNode can match no node.
        if (viewer != null && viewer.getContentProvider() instanceof TreeRoot root) return root.getTopLevelNodes();
        else return Collections.emptyList();
    }

    /**
     * Creates a Stack which will be used to search the node tree of a given node.
     * @param node the parent to search in
     * @return a Stack containing the direct children of the given node
     */
    private static Stack childStack(ResourceItem node) {
        Stack stack = new Stack();
        // Only a GroupNode yields children; any other node gives an empty stack, so nothing below
        // it is matched. The trailing section is pushed last, so it is popped first.
        if (node instanceof GroupNode gn) {
            NodeList list = gn.getNodeList();
            if (list == null) {
                stack.addAll(gn.getLeadingSection().getChildren());
                stack.addAll(gn.getMiddleSection().getChildren());
                stack.addAll(gn.getTrailingSection().getChildren());
            }
            else stack.addAll(list.getChildren());
        }
        return stack;
    }

    /**
     * Resolves pending shared expansion states for the given top-level node.
     * @param node the top-level node
     * @param ipupId the ID of the item to restore
     */
    public void unshareNode(HashedNode node, String ipupId) {
        // With nothing pending, the flags switch to the shared-only state and nothing is resolved.
        if (pendingStates == null || pendingStates.isEmpty()) {
            pendingLocal = false;
            pendingShared = true;
            return;
        }
        if (pendingStates.containsKey(tabName) && pendingStates.get(tabName).isEmpty()) {
            pendingStates.remove(tabName);
            pendingLocal = false;
            pendingShared = true;
            return;
        }
        Map<String, LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>>> stateUpdate = new HashMap<>();
        // The lambda's tabName shadows the field: every tab's pending entries are scanned, not
        // only this instance's.
        pendingStates.forEach((tabName, tabPending) -> {
            LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> tabExpLookup = new LinkedHashMap<>();
            if (tabPending == null || tabPending.isEmpty()) return;
            Set<String> flatKeys = tabPending.keySet();
            HashedNode parent = null;
            String flatKey = node.getDescriptor().getObjectId().toHexString();
            // The node is resolved only if its hex id is pending for that tab and it is a
            // top-level node of this viewer.
            if (flatKeys.contains(flatKey) && getContentNodes().contains(node)) parent = node;
            if (parent == null) return;
            Set<String> flatIds = tabPending.get(flatKey);
            if (flatIds.isEmpty()) {tabPending.keySet().removeIf(k -> k.equals(flatKey)); return;}
            tabExpLookup.computeIfAbsent(parent, e -> new LinkedHashSet<>());
            Stack expanded = childStack(parent);
            ResourceItem nonNull = parent;
            while (!expanded.isEmpty()) {
                ResourceItem element = (ResourceItem) expanded.pop();
                try {
                    if (element instanceof PersistedItem item) {
                        // One id is resolved per call. Example: with pending {abc: {x, y}}, a call
                        // with x leaves {abc: {y}}; after y, {abc: {}}; the next call removes abc.
                        if (element.isExpandable() && item.getModel() != null && item.getId().equals(ipupId)) {
                            tabExpLookup.get(nonNull).add(item);
                        }
                    }
                    if (!element.getChildren().isEmpty()) {
                        expanded.addAll(Arrays.stream(element.getChildren().toArray())
                                .filter(PersistedItem.class::isInstance)
                                .map(PersistedItem.class::cast)
                                .toList());
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            // The id leaves pending even when no element matched it.
            tabPending.get(flatKey).removeIf(k -> k.equals(ipupId));
            stateUpdate.put(tabName, tabExpLookup);
            // parent was already added above, so this holds whenever the walk ran.
            if (!tabExpLookup.isEmpty()) mergeShared(tabExpLookup, tabName, node);
        });
    }

    /**
     * Merges resolved shared expansion states for a top-level node into the cache
     * @param pendingExpanded the resolved expanded elements keyed by their top-level node
     * @param tabName the tab name to save the parent to
     * @param parent the top-level node
     */
    private void mergeShared(LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> pendingExpanded, String tabName, HashedNode parent) {
        // The map for tabName is updated, which may be another tab's; sharedExpanded stays as is.
        LinkedHashMap<ResourceItem, LinkedHashSet<ResourceItem>> target = sharedStatesByTab.getOrDefault(tabName, new LinkedHashMap<>());
        target.computeIfAbsent(parent, e -> new LinkedHashSet<>());
        if (target.containsKey(parent)) target.get(parent).addAll(pendingExpanded.get(parent));
        sharedStatesByTab.put(tabName, target);
        saveSettings();
    }

    /**
     * Loads expanded element states from query-manager.settings.
     */
    private static void loadSettings(List nodes) {
        // Later instances reuse the static state, even with different nodes.
        if (loaded) return;
        loaded = true;
        Map<String, Object> root = SettingsStore.getInstance().load(settingsFile());
        // Without the local section, the shared section is not read either. VERSION is not
        // checked.
        if (root == null || !root.containsKey(EXPANDED_NODES_KEY)) return;
        Map<String, LinkedHashMap<String, Set<String>>> rawLocal = (Map<String, LinkedHashMap<String, Set<String>>>) root.get(EXPANDED_NODES_KEY);
        loadLocal(rawLocal, nodes);
        if (!root.containsKey(EXPANDED_NODES_SHARED_KEY)) return;
        Map<String, LinkedHashMap<String, Set<String>>> rawShared = (Map<String, LinkedHashMap<String, Set<String>>>) root.get(EXPANDED_NODES_SHARED_KEY);
        loadShared(rawShared, nodes);
    }

    /**
     * Saves expanded element states to query-manager.settings
     */
    private  static void saveSettings() {
        // Every call writes all tabs. The shared section is left out when team sharing is off.
        Map<String, Object> root = new HashMap<>();
        root.put(VERSION_KEY, FILE_VERSION);
        root.put(EXPANDED_NODES_KEY, snapshot(false));
        if (FeatureFlag.TEAM_SHARING.isEnabled()) root.put(EXPANDED_NODES_SHARED_KEY, snapshot(true));
        SettingsStore.getInstance().save(settingsFile(), root );
    }

    /**
     * @return the query-manager.settings file path
     */
    private static Path settingsFile() {
        return AppDirectories.resolveRoamingFile(FILE_NAME);
    }

    /**
     * Callback for a top-level node and an item ID, implemented by subclasses.
     *
     * @param node the top-level node
     * @param id the corresponding item ID
     */
    public abstract void onNodeAction(HashedNode node, String id);

    /**
     * Initializes the expanded state persistence manager.
     */
    public abstract void initialize();

    /**
     * Only the pending entries are cleared; the flags keep their values.
     */
    public void clearPending() {
        pendingStates.clear();
    }
}
