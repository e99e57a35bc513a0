/*
 * Defines a fixed section node that always expands and carries its own icon. Two such nodes are
 * equal only when they share the exact class, the name and the parent, so the same section under
 * two groups stays distinct.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * A section node of a resource tree that groups items of one kind (for example "Connections").
 */
public class CustomTreeNode extends ResourceItem {

    private final IconKey icon;

    public CustomTreeNode(String name, IconKey icon) {
        super(name);
        this.icon = icon;
    }

    @Override
    public IconKey getIcon() {
        return icon;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitCustomTreeNode(this);
    }

    /**
     * Parents are compared with their own equals. Requiring the exact class keeps a
     * SharedConnectionItem from equalling a plain CustomTreeNode of the same name.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getName().equals(((CustomTreeNode) o).getName())
                && java.util.Objects.equals(getParent(), ((CustomTreeNode) o).getParent());
    }

    /**
     * Hashing the name alone agrees with equals, because equal nodes always share a name; the same
     * section under two groups simply hashes alike.
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
