/*
 * Label provider for the size column that formats each row's entry size with commons-io.
 */
package app.history;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "Size" column of the collection history table: the space the entry takes on disk.
 */
class SizeLabelProvider extends ColumnLabelProvider {

    final CollectionHistoryTab tab;

    SizeLabelProvider(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(Object element) {
        // Elements that aren't history rows get an empty cell.
        if (!(element instanceof HistoryRow row)) {
            return "";
        }
        // byteCountToDisplaySize rounds down to whole units, so 1536 bytes shows as 1 KB and 1023
        // shows as 1023 bytes.
        return org.apache.commons.io.FileUtils.byteCountToDisplaySize(row.historyEntry.getSize());
    }
}
