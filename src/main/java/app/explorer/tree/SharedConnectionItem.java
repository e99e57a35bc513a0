/*
 * A Connections section node whose write permission is fixed at construction. As a CustomTreeNode,
 * it always expands and equals only a section with the same class, name and parent.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * The "Connections" section of a group kept in a Git repository or shared folder: new connections
 * are created in the folder of its parent node.
 */
public class SharedConnectionItem extends CustomTreeNode {

    private final boolean modifiable;

    public SharedConnectionItem(boolean modifiable) {
        super("Connections", IconKey.OpenConnectionsTreeFolder);
        this.modifiable = modifiable;
    }

    /** The node the section belongs to (a shared folder, a repository or a group). */
    public ResourceItem getParentNode() {
        return getParent();
    }

    public boolean isModifiable() {
        return modifiable;
    }
}
