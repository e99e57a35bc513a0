/*
 * Hides the comparison tab's overview whenever a widget this listener is attached to reports a
 * selection.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ComparisonSelectionListener extends SelectionAdapter {

    ComparisonSelectionListener(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.tab.hideOverview();
    }

}
