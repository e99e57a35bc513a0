/*
 * Supplies JFace's tree viewer with preference nodes: the input, an array or collection of roots,
 * gives the top level, and each SettingsNode gives its children. It keeps the last input from
 * inputChanged because getParent has no parent links to follow and must search down from those
 * roots.
 */
package t3.utils.gui.preferences;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import t3.utils.gui.settings.tree.SettingsNode;

/**
 * The preferences tree: the root nodes given as input and the children of each node.
 */
class PreferenceContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object input) {
        if (input instanceof Object[] array) {
            return array;
        }
        if (input instanceof Collection<?> collection) {
            return collection.toArray();
        }
        // Any other input, null included, gives an empty tree.
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
        return parent instanceof SettingsNode node ? node.getChildren().toArray() : new Object[0];
    }

    private Object input;

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        input = newInput;
    }

    /** The node whose children hold the element, searched down from the roots; null for a root. */
    @Override
    public Object getParent(Object element) {
        // Breadth-first search: pop takes from the head and addAll appends, so each level is
        // checked before the next. Every call may visit the whole tree, and elements are compared
        // with equals.
        Deque<Object> queue = new ArrayDeque<>(Arrays.asList(getElements(input)));
        while (!queue.isEmpty()) {
            Object node = queue.pop();
            List<Object> children = Arrays.asList(getChildren(node));
            if (children.contains(element)) {
                return node;
            }
            queue.addAll(children);
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return element instanceof SettingsNode node && !node.getChildren().isEmpty();
    }
}
