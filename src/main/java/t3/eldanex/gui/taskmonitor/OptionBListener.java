/*
 * Selection handler for option B: on each selection it hands the optionB widget to the view's
 * shared onOptionChanged handler.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionBListener extends SelectionAdapter {
	final TaskMonitorView view;

	OptionBListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.onOptionChanged(view.optionB);
	}
}
