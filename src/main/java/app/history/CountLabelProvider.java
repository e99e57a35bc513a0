/*
 * Labels a history row with its entry's count as a decimal string; elements that are not a
 * HistoryRow get an empty label.
 */
package app.history;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "Count" column of the collection history table: documents captured.
 */
class CountLabelProvider extends ColumnLabelProvider {

    final CollectionHistoryTab tab;

    CountLabelProvider(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof HistoryRow row)) {
            return "";
        }
        return Long.toString(row.historyEntry.getCount());
    }
}
