/*
 * Selection handler that resets the view's filters before refreshing it, so the refreshed content
 * is built with the filters already cleared.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetAndRefreshListener extends SelectionAdapter {
	final TaskMonitorView view;

	ResetAndRefreshListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		view.resetFilters();
		view.refresh();
	}
}
