/*
 * Selection listener whose button collapses the comparison table into the overview bar via
 * showOverview.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The button on the comparison table's header: collapses the table and shows the overview bar instead.
 */
class ExpandListener extends SelectionAdapter {

    final ComparisonTabView tab;
    ExpandListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.showOverview();
    }
}
