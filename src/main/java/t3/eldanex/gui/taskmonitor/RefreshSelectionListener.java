/*
 * Selection handler that runs the default SelectionAdapter handling and then refreshes the owning
 * view on every selection.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final TaskMonitorView view;

	RefreshSelectionListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		view.refresh();
	}
}
