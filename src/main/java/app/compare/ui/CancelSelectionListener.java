/*
 * Cancels the running comparison from the results view: it disables the cancel button, shows a
 * cancelling status, then calls cancel on the task.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CancelSelectionListener extends SelectionAdapter {

    CancelSelectionListener(final CompareResultsView cmp) {
        super();
        this.view = cmp;
    }

    final CompareResultsView view;

    @Override
    public void widgetSelected(final SelectionEvent arg0)
    {
        super.widgetSelected(arg0);
         // Disabled first so that repeated clicks send no further cancel.
         this.view.cancelButton.setEnabled(false);
         this.view.statusLabel.setText("Cancelling...");
        this.view.comparisonTask.cancel();
    }

}
