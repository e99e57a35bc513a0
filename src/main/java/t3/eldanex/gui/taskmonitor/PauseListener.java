/*
 * Selection handler that calls the owning view's pause method on every selection, ignoring the
 * event.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PauseListener extends SelectionAdapter {
	final TaskMonitorView view;

	PauseListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.pause();
	}
}
