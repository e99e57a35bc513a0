/*
 * Routes a selection of the invite tool item to its page's invite method, the same path the Return
 * key takes.
 */
package t3.n.c.b.sharing;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InviteButtonListener extends SelectionAdapter {
	final ShareAccessPage owner;

	InviteButtonListener(ShareAccessPage panel) {
		this.owner = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		this.owner.invite();
	}
}
