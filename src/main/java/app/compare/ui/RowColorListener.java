/*
 * Colours a comparison table item that is neither selected nor hovered. The text colour depends on
 * whether the row has both items, and the background comes from the row's own colour.
 */
package app.compare.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

import app.diff.row.TreeDiffRow;

class RowColorListener implements Listener {

    RowColorListener(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void handleEvent(final Event event) {
        final int detail = event.detail;
        // The empty check keeps the indexed lookup below from running on an empty comparison list.
        // Selected and hot items keep SWT's default drawing.
        if ((detail & SWT.SELECTED) == 0
        && (detail & SWT.HOT) == 0
        && !this.tab.comparisonSet.getSet().getComparisons().isEmpty()) {

            final TableItem item = (TableItem) event.item;
            final TreeDiffRow row = (TreeDiffRow) this.tab.comparisonSet.getSet().getComparisons().get(this.tab.comparisonTable.indexOf(item));
            // Foreground
            item.setForeground(row.hasBothItems() ? this.tab.selectionColor : this.tab.getDisplay().getSystemColor(SWT.COLOR_RED));

            // Background
            item.setBackground(row.getColor());
        }
    }
}
