/*
 * Thin wrapper over an SWT tree that returns the current selection, or an empty array instead of
 * failing when the tree is null or disposed.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The connection tree as the main menu reads it: the SWT tree whose selected items carry the tree
 * nodes (connection, server, database ...) as their data.
 */
final class ConnectionTree {

    private final Tree tree;

    ConnectionTree(Tree tree) {
        this.tree = tree;
    }

    /** The selected items; none once the tree is gone. */
    TreeItem[] getSelection() {
        if (tree == null || tree.isDisposed()) {
            return new TreeItem[0];
        }
        return tree.getSelection();
    }
}
