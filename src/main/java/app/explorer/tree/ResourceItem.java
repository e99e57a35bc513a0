/*
 * Base tree node holding a name, a parent link and an ordered child list; addChild and
 * clearChildren keep both directions of the link in step. Lookups such as getGroupNode,
 * getTopLevelNode and isLocal walk parent links upward, so they depend on parents being set.
 * Visitors reach concrete types through accept, which does nothing here.
 */
package app.explorer.tree;

import java.util.ArrayList;
import java.util.List;

import t3.utils.gui.icons.IconKey;

/**
 * A node of the resource trees (sidebar resources, Query Manager, connection manager): its name,
 * parent and children. Concrete nodes tell a {@link NodeVisitor} what they are.
 */
public abstract class ResourceItem implements NodeVisitable {

    private ResourceItem parent;
    private final List<ResourceItem> children = new ArrayList<>();
    /**
     * Null only when the no-argument constructor was used and setName was never called.
     */
    private String name;

    protected ResourceItem() {
    }

    protected ResourceItem(String name) {
        this.name = name;
    }

    /** The label of the node; its string form when no name was given. */
    public String getName() {
        return name != null ? name : String.valueOf(this);
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceItem getParent() {
        return parent;
    }

    public void setParent(ResourceItem parent) {
        this.parent = parent;
    }

    /** The child nodes, in display order. */
    public List<ResourceItem> getChildren() {
        return children;
    }

    /** Adds a child node and makes this node its parent. */
    public <T extends ResourceItem> T addChild(T child) {
        // The parent is set before insertion, so the returned node already answers upward queries.
        // The generic return lets callers keep the concrete type.
        child.setParent(this);
        children.add(child);
        return child;
    }

    public void clearChildren() {
        // Parents are cleared so that detached nodes no longer report this tree's group or
        // top-level node.
        children.forEach(child -> child.setParent(null));
        children.clear();
    }

    /** The top-level node (a node without parent) this node lies under; itself at the top. */
    public ResourceItem getTopLevelNode() {
        ResourceItem node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        return node;
    }

    /** The nearest group (top-level resource group) this node lies in, or null. */
    public GroupNode getGroupNode() {
        ResourceItem node = this;
        // Example: for a BookmarkItem in a HashedNode's QueryFolder, the loop stops at the
        // HashedNode. A GroupNode returns itself. A node outside any group yields null, which the
        // cast passes through.
        while (node != null && !(node instanceof GroupNode)) {
            node = node.getParent();
        }
        return (GroupNode) node;
    }

    /** The node this one belongs to (its parent), for menus that depend on where it lies. */
    public ResourceItem getContextNode() {
        return parent;
    }

    /** True when the node is stored locally (not in a shared folder). */
    public boolean isLocal() {
        GroupNode group = getGroupNode();
        // Nodes that lie in no group count as local.
        return group == null || group.isLocal();
    }

    /** True for a node stored locally (for filtering lists of nodes of any type). */
    public static boolean isLocal(Object node) {
        // False for null and for objects that are not nodes, since instanceof fails on both.
        return node instanceof ResourceItem item && item.isLocal();
    }

    /** True when the node can be expanded to show children. */
    public boolean isExpandable() {
        return !getChildren().isEmpty();
    }

    /** The icon of the node, or null for none. */
    public IconKey getIcon() {
        return null;
    }

    /** What the node shows; the node itself unless a subclass has a model object. */
    public Object getKind() {
        return this;
    }

    @Override
    public void accept(NodeVisitor visitor) {
    }

    /** Lets the visitor (for example a context menu builder) act on this node. */
    public void bindAction(NodeVisitor visitor) {
        accept(visitor);
    }
}
