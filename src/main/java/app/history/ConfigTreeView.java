/*
 * Labels a history row with its entry's time in the localized medium date-time style. It gives an
 * empty string when the entry has no time or the element is not a HistoryRow.
 */
package app.history;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "Change performed on" column of the collection history table: date and time of the change.
 */
class ConfigTreeView extends ColumnLabelProvider {

    final CollectionHistoryTab tab;

    ConfigTreeView(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof HistoryRow row)) {
            return "";
        }
        return row.historyEntry.getTime() == null ? ""
                : row.historyEntry.getTime().format(java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM));
    }
}
