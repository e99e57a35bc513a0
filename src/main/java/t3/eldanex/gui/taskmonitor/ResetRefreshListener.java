/*
 * On selection, resets filters, collapses all entries and only then refreshes, so the refreshed
 * view starts unfiltered and collapsed.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetRefreshListener extends SelectionAdapter {
	final TaskMonitorView view;

	ResetRefreshListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.resetFilters();
		view.collapseAll();

		view.refresh();
	}
}
