/*
 * Builds one top-level group of a resource tree from the connection store, the query folder
 * registry and the task repository. initialize empties the node and its three section lists, then
 * refills them; the constructor does not call it, and HashedNode calls it after storing its
 * folder. Each section list holds references to nodes that are also children of the group, so
 * views can read one section without walking the tree. The context provider decides which sections
 * are filled and whether their nodes are nested or flat.
 */
package app.explorer.tree;

import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionStore;
import app.utils.connman.SettingsItem;
import sharing.ContextProvider;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.gui.icons.IconKey;

/**
 * A top-level group of the resource trees (local resources or a shared folder). Its children come
 * in three sections: connections, saved queries and tasks. A group made for one kind of resource
 * shows that kind only, as a flat node list.
 */
public abstract class GroupNode extends ResourceItem {

    /**
     * Null means every kind is shown; otherwise only the matching section is filled, and
     * getNodeList returns that section.
     */
    private final ContextProvider contextProvider;
    private final NodeList leadingSection = new NodeList("Connections");
    private final NodeList middleSection = new NodeList("Queries");
    private final NodeList trailingSection = new NodeList("Tasks");

    protected GroupNode(String label, ContextProvider contextProvider) {
        super(label);
        this.contextProvider = contextProvider;
    }

    /** The kind of resources the group shows, or null for all kinds. */
    public ContextProvider getContextProvider() {
        return contextProvider;
    }

    /** The id of the query folder the group's saved queries lie in (the local root by default). */
    public UUID getQueryRootId() {
        return FolderRegistry.getRootId();
    }

    /** (Re)builds the group's sections from the stores. */
    public void initialize() {
        // Children and all three lists are emptied first so that repeated calls from a reload
        // replace nodes rather than duplicate them.
        clearChildren();
        leadingSection.clear();
        middleSection.clear();
        trailingSection.clear();
        if (contextProvider == null || contextProvider == ContextProvider.MONGODB_CONNECTION) {
            addConnections();
        }
        if (contextProvider == null || contextProvider == ContextProvider.BOOKMARK) {
            addQueries();
        }
        if (contextProvider == null || contextProvider == ContextProvider.TASK) {
            addTasks();
        }
    }

    private void addConnections() {
        // A group whose isLocal is false gets no connections; that is GroupNode's own answer, and
        // HashedNode keeps it.
        if (!isLocal()) {
            return;
        }
        try {
            ConnectionStore store = ConnectionStore.getInstance();
            ConnectionStore.Hierarchy hierarchy = store.getHierarchy();
            ResourceItem parent = this;
            // When every kind is shown, connections hang under a Connections section node, and
            // leadingSection holds only that node. With the connection filter, connections are
            // direct children, and each one joins leadingSection.
            if (contextProvider == null) {
                parent = addChild(new RemoteSharedConnectionItem());
                leadingSection.add(parent);
            }
            // Only root entries that are ConnectionConfig are taken; folders among them build
            // their own subtrees inside RemoteConnectionItem.
            for (SettingsItem item : hierarchy.getChildren(hierarchy.getRoot())) {
                if (item instanceof ConnectionConfig config) {
                    RemoteConnectionItem connection = parent.addChild(new RemoteConnectionItem(config, hierarchy));
                    if (parent == this) {
                        leadingSection.add(connection);
                    }
                }
            }
        } catch (RuntimeException e) {
            Logger.warn(e, "Connections could not be listed in the resource tree");
        }
    }

    private void addQueries() {
        // With the query filter, the root's entries become flat children of the group; otherwise
        // they sit inside a single QueryFolder.
        if (contextProvider == ContextProvider.BOOKMARK) {
            for (BookmarkEntry entry : FolderRegistry.INSTANCE.getChildren(getQueryRootId())) {
                middleSection.add(addChild(new BookmarkItem(entry)));
            }
        } else {
            QueryFolder queries = addChild(new QueryFolder(this));
            middleSection.add(queries);
        }
    }

    private void addTasks() {
        if (isLocal()) {
            trailingSection.add(addChild(new TaskItem(this)));
        }
    }

    /** The section list when the group shows one kind only, otherwise null. */
    public NodeList getNodeList() {
        // Example: TASK returns trailingSection. MONGODB_CONNECTION, and any provider not named in
        // the switch, fall to leadingSection; that list stays empty for a provider that initialize
        // never fills.
        return contextProvider == null ? null : switch (contextProvider) {
            case BOOKMARK -> middleSection;
            case TASK -> trailingSection;
            default -> leadingSection;
        };
    }

    public NodeList getLeadingSection() {
        return leadingSection;
    }

    public NodeList getMiddleSection() {
        return middleSection;
    }

    public NodeList getTrailingSection() {
        return trailingSection;
    }

    /** True when the user may add to and change the group's content. */
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public IconKey getIcon() {
        return IconKey.LocalFolder;
    }
}
