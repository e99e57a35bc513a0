/*
 * Selection handler that calls the owning view's kill method on every selection, without reading
 * anything from the event.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class KillListener extends SelectionAdapter {
	final TaskMonitorView view;

	KillListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.kill();
	}
}
