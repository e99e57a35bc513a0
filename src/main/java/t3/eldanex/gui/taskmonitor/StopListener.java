package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards a button selection to view.stop; the event itself is unused.
 */
class StopListener extends SelectionAdapter {
	final TaskMonitorView view;

	StopListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.stop();
	}
}
