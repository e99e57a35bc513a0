/*
 * Keeps the operations pane's cancel, status log, reveal and remove items in step with an
 * operation, as a listener told of activation and refresh.
 */
package t3.eldanex.gui.sidebar;

import t3.utils.operations.Operation;
import t3.utils.operations.OperationListener;
import t3.utils.swt.SwtUtils;

/**
 * Enables the operations pane's toolbar items that fit the selected operation: cancel while it runs
 * and can be cancelled, the status log, reveal when it wrote a file, remove once it has ended.
 */
class CollectionInfo implements OperationListener {

    final OperationsPane pane;

    CollectionInfo(OperationsPane pane) {
        this.pane = pane;
    }

    @Override
    public void onActivated(Operation operation) {
        update(operation);
    }

    @Override
    public void onRefresh(Operation operation) {
        update(operation);
    }

    /**
     * Deactivation leaves the items as they are.
     */
    @Override
    public void onDeactivated(Operation operation) {
    }

    @Override
    public void updateToolItems() {
        // Called without an operation, so every item is disabled.
        update(null);
    }

    private void update(Operation operation) {
        // Nothing is changed if any of the four items is null or disposed.
        if (SwtUtils.isAnyNullOrDisposed(pane.cancelItem, pane.showLogItem, pane.revealItem, pane.removeOneItem)) {
            return;
        }
        pane.cancelItem.setEnabled(operation != null && operation.isRunning() && operation.isCancellable());
        pane.showLogItem.setEnabled(operation != null);
        pane.revealItem.setEnabled(operation != null && operation.getFile() != null);
        // Only an operation that has ended can be removed; running ones keep the item disabled.
        pane.removeOneItem.setEnabled(operation != null && operation.isFinished());
    }
}
