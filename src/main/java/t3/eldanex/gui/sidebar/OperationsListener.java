/*
 * Keeps the Operations pane's toolbar buttons in step with model events. An added operation
 * enables the remove-all button, a general change disables all five action buttons, and removals
 * and updates are ignored. It works directly on the pane's package-private ToolItem fields.
 */
package t3.eldanex.gui.sidebar;

import t3.utils.operations.ModelListener;
import t3.utils.operations.Operation;
import t3.utils.swt.SwtUtils;

class OperationsListener implements ModelListener {

	final OperationsPane pane;

	OperationsListener(OperationsPane operationsPane) {
		this.pane = operationsPane;
	}

	@Override
	public void onAdded(Operation operation) {
		if (!SwtUtils.isNullOrDisposed(pane.removeAllItem)) {
			SwtUtils.runSafely(() -> {
				pane.removeAllItem.setEnabled(true);
			});
		}
	}

	@Override
	public void onRemoved(Operation operation) {
	}

	@Override
	public void onUpdated(Operation operation) {
	}

	@Override
	public void onChanged() {
		// The method returns early only when every one of the five buttons is null or disposed,
		// for example before initContent has run.
		if (SwtUtils.allNullOrDisposed(pane.removeOneItem,
				pane.removeAllItem,
				pane.revealItem,
				pane.showLogItem,
				pane.cancelItem)) {
			return;
		}

		pane.removeOneItem.setEnabled(false);
		pane.removeAllItem.setEnabled(false);
		pane.revealItem.setEnabled(false);
		pane.showLogItem.setEnabled(false);
		pane.cancelItem.setEnabled(false);
	}
}
