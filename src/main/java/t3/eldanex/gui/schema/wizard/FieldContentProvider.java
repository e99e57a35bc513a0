/*
 * Tree content for FieldNode rows. The viewer's input must be an Object[] of top-level nodes, and
 * any other input shows an empty tree. Children and parents come straight from each FieldNode, and
 * a node can be expanded only when it has children.
 */
package t3.eldanex.gui.schema.wizard;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.utils.document.FieldNode;

/**
 * The source fields of the add-field dialog: the array of top-level fields given as input, and below each field its
 * embedded fields.
 */
class FieldContentProvider implements ITreeContentProvider {

    final AddFieldDialog dialog;

    FieldContentProvider(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Object[] getElements(Object input) {
        return input instanceof Object[] array ? array : new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
        return ((FieldNode) parent).getChildren().toArray();
    }

    @Override
    public Object getParent(Object element) {
        return ((FieldNode) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        return !((FieldNode) element).getChildren().isEmpty();
    }
}
