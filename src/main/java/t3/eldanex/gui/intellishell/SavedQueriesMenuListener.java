/*
 * Handles a drop-down tool item: the arrow part opens the history menu below the anchor item, and
 * the main part opens saved queries or history depending on a feature check.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

import app.utils.AppRuntime;
import app.utils.Feature;

class SavedQueriesMenuListener extends SelectionAdapter {
	final Menu historyMenu;
	final SavedQueriesPanel panel;

	SavedQueriesMenuListener(SavedQueriesPanel panel, Menu menu) {
		this.panel = panel;
		historyMenu = menu;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// check if the drop-down arrow was pressed
		if (e.detail == SWT.ARROW) {
			Rectangle menuRect = panel.anchor.getBounds();
			// The menu goes to the anchor's bottom-left corner, converted from toolbar to display
			// coordinates; for example, anchor bounds x=10, y=2, height=22 give the toolbar point
			// (10, 24).
			var menuPosition = new Point(menuRect.x, menuRect.y + menuRect.height);
			var displayPosition = panel.toolBar.toDisplay(menuPosition);

			// show the menu
			historyMenu.setLocation(displayPosition.x, displayPosition.y);
			historyMenu.setVisible(true);
		} else {
			// if feature check fails handler is redirected
			if (AppRuntime.promptForFeature(panel.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
				panel.openSavedQueries();
			} else {
				panel.openHistory();
			}
		}
	}
}
