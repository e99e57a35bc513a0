/*
 * Label provider for the target collection column: it shows each entry's collection name and names
 * it again in the tooltip.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "Target Collection" column of the JSON import table.
 */
class PanelCallbacks extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return ((JsonImportEntry) element).getCollection();
    }

    @Override
    public String getToolTipText(Object element) {
        // A null collection shows as 'null' in the tooltip text.
        return "Will be inserted in collection '" + ((JsonImportEntry) element).getCollection()
                + "'\n\nDouble-click to change";
    }
}
