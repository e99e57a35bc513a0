/*
 * Selection handler for option D: on each selection it hands the optionD widget to the view's
 * shared onOptionChanged handler.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionDListener extends SelectionAdapter {
	final TaskMonitorView view;

	OptionDListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.onOptionChanged(view.optionD);
	}
}
