/*
 * Header click handler that passes the tab a comparator on each row's entry time, together with
 * the clicked column.
 */
package app.history;

import java.util.Comparator;

import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts the collection history table by the time of the change when its header is clicked.
 */
class TreeSectionBuilder extends SelectionAdapter {

    final CollectionHistoryTab tab;
    final TableViewerColumn column;

    TreeSectionBuilder(CollectionHistoryTab tab, TableViewerColumn column) {
        this.tab = tab;
        this.column = column;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // nullsFirst puts rows without a time ahead of timed rows instead of throwing. For
        // example, the times null, t2, t1 compare as null, t1, t2.
        tab.sortByColumn(column, Comparator.comparing((HistoryRow row) -> row.historyEntry.getTime(), Comparator.nullsFirst(Comparator.naturalOrder())));
    }
}
