/*
 * On selection, makes the results tab the view's active area and activates the results tab widget
 * if it still exists.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.gui.ActiveArea;
import t3.utils.swt.SwtUtils;

class ResultsTabSelectionListener extends SelectionAdapter {

    ResultsTabSelectionListener(final CompareResultsView cmp) {
        super();
        this.view = cmp;
    }

    final CompareResultsView view;

    @Override
    public void widgetSelected(final SelectionEvent arg0) {
        // The active area is set even when the tab widget is already disposed.
        this.view.activeArea = ActiveArea.RESULTS_TAB;
        if (!SwtUtils.isDisposed(this.view.resultsTab)) {
            this.view.resultsTab.activate();
        }
    }
}
