/*
 * Label provider for the source field tree: the text is the node's name and the icon comes from
 * TypeIcons for its field type. A node with no type gets no icon rather than a lookup with null.
 */
package t3.eldanex.gui.schema.wizard;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.utils.docsview.TypeIcons;
import app.utils.document.FieldNode;

/**
 * Shows a source field of the add-field dialog by its name, with a badge of its type.
 */
class FieldLabelProvider extends ColumnLabelProvider {

    final AddFieldDialog dialog;

    FieldLabelProvider(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getText(Object element) {
        return ((FieldNode) element).getName();
    }

    @Override
    public Image getImage(Object element) {
        FieldNode node = (FieldNode) element;
        return node.getFieldType() == null ? null : TypeIcons.iconFor(node.getFieldType());
    }
}
