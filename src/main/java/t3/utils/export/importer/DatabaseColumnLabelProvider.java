/*
 * Renders the target database column of the import table, showing each JsonImportEntry's database
 * and a tooltip naming it and pointing to double-click editing.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class DatabaseColumnLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return ((JsonImportEntry) element).getDatabase();
    }

    @Override
    public String getToolTipText(Object element) {
        return "Will be inserted in database '" + ((JsonImportEntry) element).getDatabase() + "'\n\nDouble-click to change";
    }
}
