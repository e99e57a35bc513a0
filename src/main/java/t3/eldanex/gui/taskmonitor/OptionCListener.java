/*
 * Selection handler for option C: on each selection it hands the optionC widget to the view's
 * shared onOptionChanged handler.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionCListener extends SelectionAdapter {
	final TaskMonitorView view;

	OptionCListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.onOptionChanged(view.optionC);
	}
}
