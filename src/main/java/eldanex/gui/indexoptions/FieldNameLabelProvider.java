/*
 * Gives the first column of the text index weights table, the field's name, for each row element.
 */
package eldanex.gui.indexoptions;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.FieldNode;

/**
 * Shows the field name of a row of the text index weights table.
 */
class FieldNameLabelProvider extends ColumnLabelProvider {

    final TextIndexOptions controller;

    FieldNameLabelProvider(TextIndexOptions controller) {
        this.controller = controller;
    }

    @Override
    public String getText(Object element) {
        // An element that is not a FieldNode, or a field without a name, shows as an empty cell.
        return element instanceof FieldNode field && field.getName() != null ? field.getName() : "";
    }
}
