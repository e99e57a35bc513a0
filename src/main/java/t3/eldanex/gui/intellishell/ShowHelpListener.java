/*
 * Calls showHelp on the help host each time the attached widget is selected.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowHelpListener extends SelectionAdapter {
	final HelpHost panel;

	ShowHelpListener(HelpHost panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.showHelp();
	}
}
