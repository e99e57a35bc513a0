/*
 * Sets a comparison table item's text colour while it is drawn, looking up the row at the item's
 * table index in the comparison list.
 */
package app.compare.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

import app.diff.row.TreeDiffRow;

class ItemForegroundListener implements Listener {

    ItemForegroundListener(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void handleEvent(final Event event) {
        final TableItem item = (TableItem) event.item;
        // This relies on the table rows and the comparison list sharing the same order and length.
        final TreeDiffRow row = (TreeDiffRow) this.tab.comparisonSet.getSet().getComparisons().get(this.tab.comparisonTable.indexOf(item));
        // Foreground
        if ((event.detail & SWT.SELECTED) != 0) {
            item.setForeground(this.tab.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            // Clearing the SELECTED bit in event.detail keeps SWT from painting its native
            // selection for this item.
            event.detail &= ~SWT.SELECTED;
        } else {
            item.setForeground(row.hasBothItems()? this.tab.selectionColor:this.tab.getDisplay().getSystemColor(SWT.COLOR_RED));
        }
    }

}
