/*
 * Selection handler that forwards every selection event to the owning view's clear method and
 * ignores the event details.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearListener extends SelectionAdapter {
	final TaskMonitorView view;

	ClearListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.clear();
	}
}
