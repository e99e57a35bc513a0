/*
 * Holds the context state of the global AI helper and reports every change through onChange, with
 * the affected target or null. attached is an ordered list of the targets the user picked.
 * activeTab follows tab notifications unless the context is locked or the conversation is no
 * longer shown. filterText narrows the picker tree that buildTree assembles from open tabs and the
 * connection manager's collections. Targets are compared by record equality throughout, and
 * getContexts and getRoutingContext combine the active tab and the attachments for display,
 * prompting and routing.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.mcp.tabs.ActiveTabTracker;
import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabContextRegistry;
import t3.mcp.tabs.TabFilter;
import t3.utils.swt.SwtUtils;

/**
 * The global AI helper's context: the targets (open tabs, collections) the user attached, the active tab the
 * context follows unless it is locked, and the targets that can be attached, as the context picker lists them.
 */
final class PromptDataSource {
    private final ChatInputPanel input;
    private final Consumer<FilterTarget> onChange;
    /**
     * Keeps insertion order; getRoutingContext relies on that order to pick the first attached
     * target.
     */
    private final List<FilterTarget> attached = new ArrayList<>();
    private FilterTarget activeTab;
    private boolean locked;
    private String filterText = "";
    /**
     * Defaults to always true, so the active tab is followed until syncWith narrows it.
     */
    private BooleanSupplier syncScope = () -> true;

    PromptDataSource(ChatInputPanel input, Consumer<FilterTarget> onChange) {
        this.input = input;
        this.onChange = onChange;
        TabContext current = ActiveTabTracker.getInstance().currentContext();
        // Starts from whatever tab is active when the source is created.
        activeTab = current == null ? null : FilterTarget.forTab(current);
    }

    /** The attached targets. */
    List<FilterTarget> getItems() {
        // Returns an unmodifiable copy, so callers cannot change the attached list through it.
        return List.copyOf(attached);
    }

    /** The attached targets, for saving with the conversation. */
    List<FilterTarget> getSelectedEntries() {
        return getItems();
    }

    /** The active tab the context follows, if any. */
    Optional<FilterTarget> getSelectedItem() {
        return Optional.ofNullable(activeTab);
    }

    /** Same as {@link #getSelectedItem()}, for saving with the conversation. */
    Optional<FilterTarget> findFilterTarget() {
        return getSelectedItem();
    }

    /** The names of the attached targets. */
    List<String> getValues() {
        return attached.stream().map(FilterTarget::toString).toList();
    }

    /** The active tab and the attached targets, as shown by the context toolbar's count. */
    List<ContextItem> getContexts() {
        List<ContextItem> contexts = new ArrayList<>();
        if (activeTab != null) {
            contexts.add(activeTab.toContextItem());
        }
        // The active tab comes first, and an attached target equal to it is skipped, so a tab that
        // is both active and attached is counted once: active tab A with attachments A and B gives
        // [A, B].
        attached.stream().filter(t -> !t.equals(activeTab)).forEach(t -> contexts.add(t.toContextItem()));
        return contexts;
    }

    /** What a question is sent with: the attached targets and the active tab. */
    List<ContextItem> getPromptItems() {
        return getContexts();
    }

    /** Where an answer's query goes: the active tab, else the first attached target. */
    FilterTarget getRoutingContext() {
        // With no active tab and attachments [orders, users], routing goes to orders; with
        // neither, the result is null.
        return activeTab != null ? activeTab : attached.isEmpty() ? null : attached.get(0);
    }

    boolean isLocked() {
        return locked;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    boolean isAttached(FilterTarget target) {
        return target != null && attached.contains(target);
    }

    /** Attaches the target, or detaches it when it is attached. */
    void toggle(FilterTarget target) {
        if (target == null) {
            return;
        }
        // remove returns true when the target was attached, and that return value drives the
        // detach branch; otherwise the target is added at the end.
        if (!attached.remove(target)) {
            attached.add(target);
        }
        onChange.accept(target);
    }

    /** Detaches every target. */
    void clear() {
        if (!attached.isEmpty()) {
            attached.clear();
            // Listeners are notified with null only when something was actually removed.
            onChange.accept(null);
        }
    }

    String getFilterText() {
        return filterText;
    }

    void setFilterText(String filterText) {
        this.filterText = filterText == null ? "" : filterText;
    }

    /** Attaches the open tab with the id. */
    void select(UUID tabId) {
        FilterTarget target = tabTarget(tabId);
        // Unknown ids and tabs that are already attached change nothing and trigger no
        // notification.
        if (target != null && !attached.contains(target)) {
            attached.add(target);
            onChange.accept(target);
        }
    }

    /** Makes the open tab with the id the active one. */
    void setActive(UUID tabId) {
        FilterTarget target = tabTarget(tabId);
        if (target != null) {
            activeTab = target;
            onChange.accept(target);
        }
    }

    /** Reads the active tab again (unless the context is locked). */
    void reload() {
        // When locked, the kept tab stays, but listeners are still told about it.
        if (!locked) {
            TabContext current = ActiveTabTracker.getInstance().currentContext();
            activeTab = current == null ? null : FilterTarget.forTab(current);
        }
        onChange.accept(activeTab);
    }

    /** The tab became active: the context follows it unless locked or the conversation is no longer shown. */
    void onActiveTab(TabContext context) {
        if (locked || !syncScope.getAsBoolean()) {
            return;
        }
        FilterTarget target = context == null ? null : FilterTarget.forTab(context);
        // Notifies only on a real change: a tab reported as active twice, or no tab followed by no
        // tab, triggers no notification.
        if (!java.util.Objects.equals(target, activeTab)) {
            activeTab = target;
            onChange.accept(target);
        }
    }

    /** The open tab with the id was closed: detaches it. */
    void onTabClosed(UUID tabId) {
        // Collection targets have no tab id, so only tab targets with this id are removed;
        // listeners are notified with null when one was.
        if (attached.removeIf(t -> tabId.equals(t.tabId()))) {
            onChange.accept(null);
        }
    }

    /** Follows active tab changes only while the supplier says the conversation is still the one shown. */
    void syncWith(BooleanSupplier stillCurrent) {
        this.syncScope = stillCurrent == null ? () -> true : stillCurrent;
    }

    /** Restores the context saved with a conversation. */
    void restoreSelection(List<FilterTarget> selection, FilterTarget active) {
        attached.clear();
        if (selection != null) {
            selection.stream().filter(java.util.Objects::nonNull).forEach(attached::add);
        }
        // A null saved tab keeps the current active tab unless the context is locked, in which
        // case it clears it; a non-null saved tab always replaces the current one.
        if (active != null || locked) {
            activeTab = active;
        }
        onChange.accept(activeTab);
    }

    /** The targets that can be attached, matching the filter: the open tabs, then the connections' collections. */
    List<ContextNode> buildTree() {
        // The filter is lowercased and trimmed once, so "  Ord " matches "sales.orders".
        String filter = filterText.toLowerCase(Locale.ROOT).strip();
        List<ContextNode> tabs = new ArrayList<>();
        List<Object> visible = new ArrayList<>();
        // the tabs' titles are read on the UI thread; the picker builds this list off it
        SwtUtils.syncExec(input, () -> visible.addAll(TabFilter.visibleTabs()));
        for (Object o : visible) {
            // Tabs are matched by their display name.
            FilterTarget target = FilterTarget.forTab((TabContext) o);
            if (matches(target.displayName(), filter)) {
                tabs.add(ContextNode.leaf(target));
            }
        }
        List<ContextNode> connections = new ArrayList<>();
        for (Connection connection : ConnectionManager.getInstance().listConnections()) {
            List<ContextNode> databases = new ArrayList<>();
            try {
                for (String database : connection.getDatabaseNames()) {
                    List<ContextNode> collections = new ArrayList<>();
                    for (String collection : connection.listCollections(database, false, true)) {
                        // Collections are matched against "database.collection", so typing a
                        // database name lists all of its collections.
                        if (matches(database + "." + collection, filter)) {
                            collections.add(ContextNode.leaf(FilterTarget.forCollection(connection, database, collection)));
                        }
                    }
                    // Databases and connections with no matching collection are left out, and so
                    // are the two root groups when they are empty, so a filter that matches
                    // nothing yields an empty list.
                    if (!collections.isEmpty()) {
                        databases.add(ContextNode.group(database, collections));
                    }
                }
            } catch (RuntimeException e) {
                // A connection that fails while listing keeps the databases gathered before the
                // failure, and the remaining connections are still listed.
                Logger.warn(e, "Collections of {} could not be listed", connection.getDisplayName());
            }
            if (!databases.isEmpty()) {
                connections.add(ContextNode.group(connection.getDisplayName(), databases));
            }
        }
        List<ContextNode> roots = new ArrayList<>();
        if (!tabs.isEmpty()) {
            roots.add(ContextNode.group("Open tabs", tabs));
        }
        if (!connections.isEmpty()) {
            roots.add(ContextNode.group("Connections", connections));
        }
        return roots;
    }

    /** How many targets the tree holds. */
    static int countTargets(List<ContextNode> nodes) {
        int count = 0;
        for (ContextNode node : nodes) {
            // Counts target nodes at every depth: a group holding two leaves and a subgroup with
            // one leaf gives 3.
            count += (node.hasTarget() ? 1 : 0) + countTargets(node.children());
        }
        return count;
    }

    ChatInputPanel getInput() {
        return input;
    }

    private static boolean matches(String text, String filter) {
        // An empty filter matches everything, including null text; otherwise the test is a
        // case-insensitive substring match against the already-lowercased filter.
        return filter.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(filter));
    }

    private static FilterTarget tabTarget(UUID tabId) {
        if (tabId == null) {
            return null;
        }
        // Searches all registered tabs, not only the visible ones, and returns null when no tab
        // has the id.
        for (Object o : TabContextRegistry.getInstance().getAllContexts()) {
            TabContext context = (TabContext) o;
            if (tabId.equals(context.id())) {
                return FilterTarget.forTab(context);
            }
        }
        return null;
    }
}
