/*
 * Shows each FieldRow's source column name, unchanged, as its cell text.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The source column name of a row of the SQL import's column table.
 */
class NameLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return ((FieldRow) element).column;
    }
}
