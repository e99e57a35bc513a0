/*
 * A JFace tree viewer over the given SWT tree. The constructor switches on hash lookup, so the
 * viewer keeps a table from elements to tree items and finding an element's item needs no walk
 * over the tree.
 */
package app.eldanex.gui;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * Viewer of a tree of connections, databases and collections whose items are looked up by their nodes (e.g. to draw
 * lines between paired collections); nodes compare by identity.
 */
public class DataTreeViewer extends TreeViewer {

    public DataTreeViewer(Tree tree) {
        super(tree);
        setUseHashlookup(true);
    }
}
