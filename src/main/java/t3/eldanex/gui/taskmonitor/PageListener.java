/*
 * Selection handler that moves the owning view to its next page on every selection, ignoring the
 * event.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageListener extends SelectionAdapter {
	final TaskMonitorView view;

	PageListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.nextPage();
	}
}
