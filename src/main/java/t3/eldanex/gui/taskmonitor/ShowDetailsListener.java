package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards a button selection to view.showDetails; the event itself is unused.
 */
class ShowDetailsListener extends SelectionAdapter {
	final TaskMonitorView view;

	ShowDetailsListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.showDetails();
	}
}
