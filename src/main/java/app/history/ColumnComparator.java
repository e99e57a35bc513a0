/*
 * Runs the given comparator on two table elements and negates the result when the history table's
 * sort direction is SWT.DOWN, so a single ascending comparator serves both directions.
 */
package app.history;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * Orders the collection history table by the sort column's comparator, in the table's sort
 * direction.
 */
class ColumnComparator extends ViewerComparator {

    final CollectionHistoryTab tab;
    final Comparator comparator;

    ColumnComparator(CollectionHistoryTab tab, Comparator comparator) {
        this.tab = tab;
        this.comparator = comparator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Viewer viewer, Object e1, Object e2) {
        int result = comparator.compare(e1, e2);
        // The direction is read on every comparison, so it must be set on the table before the
        // viewer sorts; for example, a result of 3 becomes -3 under DOWN.
        return tab.historyTable.getSortDirection() == SWT.DOWN ? -result : result;
    }
}
