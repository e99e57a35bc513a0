/*
 * Each time the menu is shown, calls fillMenu on the stored SearchIndexContextMenu with the Menu
 * given at construction, so items are rebuilt per showing.
 */
package app.searchindex;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownListener extends MenuAdapter {
	final Menu menu;
	final SearchIndexContextMenu listener;

	MenuShownListener(SearchIndexContextMenu listener, Menu menu) {
		this.listener = listener;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		listener.fillMenu(menu);
	}
}
