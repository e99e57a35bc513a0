/*
 * Selection listener whose button removes every selected comparison pair from the table via
 * removeSelectedComparisons.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The comparison table's Remove button: drops the selected pairs.
 */
class RemoveSelectionListener extends SelectionAdapter {

    final ComparisonTabView tab;
    RemoveSelectionListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.removeSelectedComparisons();
    }
}
