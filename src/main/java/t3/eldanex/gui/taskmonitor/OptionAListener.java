/*
 * Selection handler for option A: on each selection it hands the optionA widget to the view's
 * shared onOptionChanged handler.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionAListener extends SelectionAdapter {
	final TaskMonitorView view;

	OptionAListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.onOptionChanged(view.optionA);
	}
}
