/*
 * Selection handler that calls the owning view's reload method each time its control is selected,
 * ignoring the event details.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadListener extends SelectionAdapter {
	final TaskMonitorView view;

	ReloadListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.reload();
	}
}
