/*
 * Label provider for the discovered-fields viewer of a FieldChooserDialog. It shows FieldNode
 * elements by name, with the icon TypeIcons gives for their field type.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.utils.docsview.TypeIcons;
import app.utils.document.FieldNode;

/**
 * Shows a discovered field of the field chooser by its name, with the icon of its type.
 */
class FieldLabelProvider extends ColumnLabelProvider {

    final FieldChooserDialog owner;

    FieldLabelProvider(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public String getText(final Object element) {
        // Any element that is not a FieldNode falls back to String.valueOf, so a null element
        // shows as "null".
        if (element instanceof FieldNode node) {
            return node.getName();
        }
        return String.valueOf(element);
    }

    @Override
    public Image getImage(final Object element) {
        // A node without a field type, or any element that is not a node, gets null, so its row
        // shows no icon.
        if (element instanceof FieldNode node && node.getFieldType() != null) {
            return TypeIcons.iconFor(node.getFieldType());
        }
        return null;
    }
}
