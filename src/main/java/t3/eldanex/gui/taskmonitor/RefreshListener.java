/*
 * Selection handler that refreshes the owning view each time its control is selected, ignoring the
 * event details.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends SelectionAdapter {
	final TaskMonitorView view;

	RefreshListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.refresh();
	}
}
