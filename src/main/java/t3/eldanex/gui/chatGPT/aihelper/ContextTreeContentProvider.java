/*
 * Supplies the context dialog's tree. The viewer input must be a List of root elements, and each
 * ContextNode exposes its children list. Elements have no parent links.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Provides the tree structure for the context dialog.
 */
final class ContextTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        // Any input that is not a List gives an empty tree.
        if (inputElement instanceof List) {
            return ((List<?>) inputElement).toArray();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // Elements other than ContextNode are treated as leaves.
        if (parentElement instanceof ContextNode) {
            return ((ContextNode) parentElement).children().toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        // No parent links are kept, so null is returned for every element.
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Agrees with getChildren: true only for a ContextNode whose children list is not empty.
        return element instanceof ContextNode && !((ContextNode) element).children().isEmpty();
    }
}
