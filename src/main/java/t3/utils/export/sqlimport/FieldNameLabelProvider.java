/*
 * Supplies the text and tooltip of the field-name cells of the SQL import's column table: the text
 * is read straight from each FieldRow, and every row gets the same fixed hint as its tooltip.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The field name a column of the SQL import is written as.
 */
class FieldNameLabelProvider extends ColumnLabelProvider {

    final SqlImportTab tab;

    FieldNameLabelProvider(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(Object element) {
        return ((FieldRow) element).fieldName;
    }

    @Override
    public String getToolTipText(Object element) {
        return "Double-click to rename; dots make embedded documents when that option is on";
    }
}
