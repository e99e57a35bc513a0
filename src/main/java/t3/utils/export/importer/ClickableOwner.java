/*
 * Supplies the cell text and tooltip of a table column from each entry's source.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "JSON Source" column of the JSON import table: the file or source each entry reads.
 */
class ClickableOwner extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        final Object source = ((JsonImportEntry) element).getSource();
        // A missing source shows as an empty cell, and the tooltip then quotes an empty name.
        return source == null ? "" : source.toString();
    }

    @Override
    public String getToolTipText(Object element) {
        return "Documents are read from '" + getText(element) + "'";
    }
}
