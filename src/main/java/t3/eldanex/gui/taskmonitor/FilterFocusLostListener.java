/*
 * When the filter text field loses focus, first commits the typed text in the view, then applies
 * the field's current contents as the active filter.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FilterFocusLostListener extends FocusAdapter {
	final TaskMonitorView view;

	FilterFocusLostListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void focusLost(FocusEvent e) {
		view.commitFilterText();
		view.applyFilterText(view.filterText.getText());
	}


}
