/*
 * Shows a row's target type as its toString text, an empty cell when no type is set, and the same
 * fixed hint as the tooltip of every row.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The MongoDB type a column of the SQL import is converted to.
 */
class MongoTypeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        FieldRow row = (FieldRow) element;
        return row.mongoType == null ? "" : row.mongoType.toString();
    }

    @Override
    public String getToolTipText(Object element) {
        return "Double-click to choose the type of the field";
    }
}
