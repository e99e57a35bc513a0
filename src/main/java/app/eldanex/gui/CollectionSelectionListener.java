/*
 * Reacts to a widget selection by having the main menu's window open the connection whose UUID the
 * menu's connection holds.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CollectionSelectionListener extends SelectionAdapter {

	final MainMenu panel;


	CollectionSelectionListener(MainMenu panel) {
		this.panel = panel;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.appWindow.openConnectionById(panel.connection.getUuid());
	}

}
