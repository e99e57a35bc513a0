/*
 * Renders the value column of a table. A field node shows its value's toString text; a non-node
 * element or a null value shows an empty string.
 */
package eldanex.gui.indexoptions;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.FieldNode;

class ValueLabelProvider extends ColumnLabelProvider {

    final TextIndexOptions controller;

    ValueLabelProvider(TextIndexOptions controller) {
        this.controller = controller;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof FieldNode)) {
            return "";
        }

        final FieldNode fieldNode = (FieldNode) element;
        final Object val = fieldNode.getValue();

        return (val != null) ? val.toString() : "";
    }

}
