/*
 * Selection handler for option E: on each selection it hands the optionE widget to the view's
 * shared onOptionChanged handler.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionEListener extends SelectionAdapter {
	final TaskMonitorView view;

	OptionEListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.onOptionChanged(view.optionE);
	}
}
