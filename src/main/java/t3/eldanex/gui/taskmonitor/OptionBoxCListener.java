/*
 * Selection handler for option box C: on each selection it passes optionBoxC to the view's shared
 * onOptionChanged handler.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionBoxCListener extends SelectionAdapter {
	final TaskMonitorView view;

	OptionBoxCListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		view.onOptionChanged(view.optionBoxC);
	}
}
