/*
 * Removes the hover highlight from every comparison table item. For unselected items, it also
 * applies the row's text and background colours.
 */
package app.compare.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

import app.diff.row.TreeDiffRow;

class SelectionColorListener implements Listener {

    SelectionColorListener(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void handleEvent (final Event event) {
        final TableItem item = (TableItem)event.item;
        // This is cleared for every item, selected or not, so SWT never draws the hot (hover)
        // state here.
        event.detail &= ~SWT.HOT;
        if ((event.detail & SWT.SELECTED) == 0
        && !this.tab.comparisonSet.getSet().getComparisons().isEmpty()) {
            // The row index is the item's index in the table.
            final TreeDiffRow row = (TreeDiffRow) this.tab.comparisonSet.getSet().getComparisons().get(this.tab.comparisonTable.indexOf(item));
            item.setForeground(row.hasBothItems() ? this.tab.selectionColor : this.tab.getDisplay().getSystemColor(SWT.COLOR_RED));
            item.setBackground(row.getColor());
        }
    }
}
