package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards a button selection to view.start; the event itself is unused.
 */
class StartListener extends SelectionAdapter {
	final TaskMonitorView view;

	StartListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.start();
	}
}
