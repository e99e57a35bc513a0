/*
 * A TreeViewer with one extra overload of reveal.
 */
package t3.utils.model;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The viewer of the connection tree. Expanding a node whose children are not loaded yet loads
 * them through the content provider, as for any JFace tree viewer.
 */
public class NodeTreeViewer extends TreeViewer {

    public NodeTreeViewer(Composite parent, int style) {
        super(parent, style);
    }

    /** Expands the node and makes it visible. */
    public void reveal(Object node, boolean expand) {
        // With expand false this only scrolls the node into view; with true the node is expanded
        // first and then revealed.
        if (expand) {
            setExpandedState(node, true);
        }
        super.reveal(node);
    }
}
