/*
 * On a header click, passes the tab this column and a comparator that compares entry sizes as long
 * values, so in ascending order smaller entries come first.
 */
package app.history;

import java.util.Comparator;

import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts the collection history table by the size of the entries when its header is clicked.
 */
class OptionsPanelBase extends SelectionAdapter {

    final CollectionHistoryTab tab;
    final TableViewerColumn column;

    OptionsPanelBase(CollectionHistoryTab tab, TableViewerColumn column) {
        this.tab = tab;
        this.column = column;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.sortByColumn(column, Comparator.comparingLong((HistoryRow row) -> row.historyEntry.getSize()));
    }
}
