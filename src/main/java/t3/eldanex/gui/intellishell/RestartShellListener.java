/*
 * Asks for OK/Cancel confirmation with MessageDialogs and restarts the panel's shell controller
 * only when the user confirms; cancelling leaves the running shell untouched.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class RestartShellListener extends SelectionAdapter {
	final IntelliShellPanel panel;

	RestartShellListener(IntelliShellPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		var title = "Restart MongoDB Shell Warning";
		var message = "This will restart the underlying MongoDB Shell process. Do you want to continue?";
		if (MessageDialogs.askOkCancel(
				panel.getShell(), title, message,
				"intellishell_restart_mongo_shell")) {
			panel.shellController.restart();
		}
	}
}
