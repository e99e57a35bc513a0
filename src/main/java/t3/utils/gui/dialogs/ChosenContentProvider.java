/*
 * Flat content provider for the chosen-fields viewer. The input list's elements are the roots and
 * no element has children.
 */
package t3.utils.gui.dialogs;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The chosen fields as a flat list, in the order the user built.
 */
class ChosenContentProvider implements ITreeContentProvider {

    final FieldChooserDialog owner;

    ChosenContentProvider(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public Object[] getElements(final Object input) {
        // Input that is not a List, such as null, gives no rows.
        return input instanceof List<?> list ? list.toArray() : new Object[0];
    }

    @Override
    public Object[] getChildren(final Object parent) {
        // These three methods keep every element a childless root, which is what makes the tree
        // flat.
        return new Object[0];
    }

    @Override
    public Object getParent(final Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
        return false;
    }
}
