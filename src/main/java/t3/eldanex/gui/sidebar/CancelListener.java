/*
 * Cancels the operation selected in the operations pane when it is both running and cancellable,
 * then disables the cancel item.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Cancel operation": cancels the selected operation while it runs, if it can be cancelled.
 */
class CancelListener extends SelectionAdapter {

    final OperationsPane owner;

    CancelListener(OperationsPane owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.getSelectedOperation()
                .filter(operation -> operation.isRunning() && operation.isCancellable())
                .ifPresent(operation -> {
                    operation.cancel();
                    // The item is disabled at once instead of waiting for the pane's listener to
                    // update it.
                    owner.cancelItem.setEnabled(false);
                });
    }
}
