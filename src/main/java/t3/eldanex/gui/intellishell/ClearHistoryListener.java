/*
 * Clears the session history of the owning context item each time the attached widget is selected.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearHistoryListener extends SelectionAdapter {
	final ContextItem owner;

	ClearHistoryListener(ContextItem owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.session.clearHistory();
	}
}
