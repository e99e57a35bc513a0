/*
 * Forwards a widget selection to the notice host's clearShell call, so a tool item can clear the
 * raw shell output.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearShellListener extends SelectionAdapter {
	final NoticeHost notifier;

	ClearShellListener(NoticeHost notifier) {
		this.notifier = notifier;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		notifier.clearShell();
	}
}
