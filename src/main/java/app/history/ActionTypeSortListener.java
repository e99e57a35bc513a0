/*
 * On a header click, passes the tab this column and a comparator over action type names. Rows
 * therefore sort alphabetically by the enum constant's name, not by its declaration order.
 */
package app.history;

import java.util.Comparator;

import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts the collection history table by action type when its header is clicked.
 */
class ActionTypeSortListener extends SelectionAdapter {

    final CollectionHistoryTab tab;
    final TableViewerColumn column;

    ActionTypeSortListener(CollectionHistoryTab tab, TableViewerColumn column) {
        this.tab = tab;
        this.column = column;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.sortByColumn(column, Comparator.comparing((HistoryRow row) -> row.historyEntry.getActionType().name()));
    }
}
