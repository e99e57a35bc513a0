/*
 * Listens for clicks on a column header, hands the column's comparator to the browser's sorter and
 * marks the column as the sort column.
 */
package t3.eldanex.gui.bookmark;

import java.util.function.BiFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a query browser by a column when its header is clicked; clicking it again reverses the
 * order.
 */
class SortColumnListener extends SelectionAdapter {

    private final BookmarkBrowser browser;
    /**
     * The comparator is a raw BiFunction, which is why widgetSelected suppresses unchecked
     * warnings.
     */
    private final BiFunction comparator;
    private final TreeColumn column;

    SortColumnListener(BookmarkBrowser browser, BiFunction comparator, TreeColumn column) {
        this.browser = browser;
        this.comparator = comparator;
        this.column = column;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent e) {
        // The sorter is applied first, with SWT.UP; then applySortColumn updates the header for
        // this column.
        browser.sorter.applySorter(comparator, SWT.UP);
        browser.applySortColumn(column);
    }
}
