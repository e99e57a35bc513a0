/*
 * Label provider for the chosen-fields viewer; a FieldNode is shown by its getPath value.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.viewers.LabelProvider;

import app.utils.document.FieldNode;

/**
 * Shows a chosen field by its full dotted path.
 */
class ChosenLabelProvider extends LabelProvider {

    final FieldChooserDialog owner;

    ChosenLabelProvider(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public String getText(final Object element) {
        if (element instanceof FieldNode node) {
            return node.getPath();
        }
        // Any other element is shown as its string form, or as "null" when the element is null.
        return String.valueOf(element);
    }
}
