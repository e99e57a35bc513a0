/*
 * Adds nothing to ConnectionTab but a constructor that passes the name and parent through.
 */
package t3.utils.model.tree;

import t3.utils.tree.ConnectionTab;

/** A folder of the connection tree that only groups other nodes; opening it expands it. */
public class TreeItemNode extends ConnectionTab {

    public TreeItemNode(String name, ConnectionTab parent) {
        super(name, parent);
    }
}
