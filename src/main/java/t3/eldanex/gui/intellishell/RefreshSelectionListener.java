/*
 * Calls refresh on the given Refreshable target each time the attached widget is selected.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final Refreshable target;

	RefreshSelectionListener(Refreshable target) {
		this.target = target;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		target.refresh();
	}
}
