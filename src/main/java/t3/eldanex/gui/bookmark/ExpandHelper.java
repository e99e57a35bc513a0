/*
 * Expands an item in every open resource tree whose top-level nodes include the item's top-level
 * node.
 */
package t3.eldanex.gui.bookmark;

import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;

/**
 * Expands a node in whichever open resource tree shows it.
 */
final class ExpandHelper {

    private ExpandHelper() {
    }

    static void expand(ResourceItem item) {
        // A null item is ignored.
        if (item == null) {
            return;
        }
        for (TreeRoot root : TreeRoot.getOpenTrees()) {
            // Several open trees may show the same top-level node, and the item is expanded in
            // each of them.
            if (root.getTopLevelNodes().contains(item.getTopLevelNode())) {
                root.expandItem(item);
            }
        }
    }
}
