/*
 * Renders the insertion mode cell of each import table row as the mode's long description, and
 * gives every row the same fixed tooltip.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "Insertion mode" column of the JSON import table.
 */
class InsertionModeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        // Assumes every row is a JsonImportEntry; any other element fails the cast.
        return ((JsonImportEntry) element).getInsertionMode().toLongDescription();
    }

    @Override
    public String getToolTipText(Object element) {
        return "What happens to documents whose _id already exists in the target\n\nDouble-click to change";
    }
}
