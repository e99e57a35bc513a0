/*
 * Calls refresh on the owning ShellRefreshPanel when its widget is selected; that panel attaches
 * it to its refresh tool item.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelRefreshListener extends SelectionAdapter {
	final ShellRefreshPanel panel;

	PanelRefreshListener(ShellRefreshPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(SelectionEvent selectionEvent) {
		panel.refresh();
	}
}
