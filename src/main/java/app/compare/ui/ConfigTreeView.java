/*
 * Selection listener that removes the comparison table's current selection through
 * ComparisonTabView.removeSelectedRow.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The comparison table's Configure button: opens the configure dialog for the first selected row.
 */
class ConfigTreeView extends SelectionAdapter {
    final ComparisonTabView view;

    ConfigTreeView(final ComparisonTabView view) {
        this.view = view;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        view.removeSelectedRow();
    }
}
