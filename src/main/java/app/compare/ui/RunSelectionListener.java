/*
 * Starts a comparison from the results view when its compare button is pressed.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunSelectionListener extends SelectionAdapter {

    RunSelectionListener(final CompareResultsView cmp) {
        super();
        this.view = cmp;
    }

    final CompareResultsView view;

    @Override
    public void widgetSelected(final SelectionEvent arg0)
    {
         // Disabled before the start so that a second click cannot launch another comparison.
         this.view.compareButton.setEnabled(false);
        this.view.startComparison();
    }

}
