/*
 * Selection handler that asks the owning view to export its contents each time its control is
 * selected, ignoring event details.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExportListener extends SelectionAdapter {
	final TaskMonitorView view;

	ExportListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.export();
	}
}
