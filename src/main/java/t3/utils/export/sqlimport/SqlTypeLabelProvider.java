/*
 * Shows each FieldRow's SQL type name, as read from the schema, as its cell text.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The SQL type of a row of the SQL import's column table.
 */
class SqlTypeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return ((FieldRow) element).sqlType;
    }
}
