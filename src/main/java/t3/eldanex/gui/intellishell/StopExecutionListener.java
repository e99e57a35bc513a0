/*
 * Stops the current execution in the owning context item's session when the attached widget is
 * selected.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StopExecutionListener extends SelectionAdapter {
	final ContextItem owner;

	StopExecutionListener(ContextItem owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.session.stopExecution();
	}
}
