/*
 * Supplies a JFace tree with FieldNode elements taken from a collection, an array or a node's
 * children. One switch turns the tree into a flat list by hiding every nested level.
 */
package app.utils.docsview;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.utils.document.FieldNode;

/**
 * Tree content for a list of document fields; nested fields are shown as children only when
 * {@link #setShowChildren(boolean)} is on.
 */
public class FieldTreeContentProvider implements ITreeContentProvider {

    /**
     * Off by default, so every element is a leaf. The setter only stores the flag, so a change
     * shows only when the viewer next asks for children, such as after a refresh.
     */
    private boolean showChildren;

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    @Override
    public Object[] getElements(Object input) {
        // Input may be a collection, an array (returned as is, not copied), or a node whose
        // children become the roots; any other input shows nothing.
        if (input instanceof Collection<?> collection) {
            return collection.toArray();
        }
        if (input instanceof Object[] array) {
            return array;
        }
        if (input instanceof FieldNode node) {
            List<?> children = node.getChildren();
            return children == null ? new Object[0] : children.toArray();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
        // With showChildren off, every element reports no children, whatever it holds.
        if (showChildren && parent instanceof FieldNode node) {
            List<?> children = node.getChildren();
            return children == null ? new Object[0] : children.toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return element instanceof FieldNode node ? node.getParent() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Follows getChildren, so expanders vanish with showChildren off, and nodes with a null or
        // empty child list never get one.
        return getChildren(element).length > 0;
    }
}
