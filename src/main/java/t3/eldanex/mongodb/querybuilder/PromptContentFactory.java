/*
 * Pops up the given menu just below the query group's settings bar whenever the widget this
 * listener is attached to is selected.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

/* package */ class PromptContentFactory extends SelectionAdapter
{
	final Menu       menu;
	final QueryGroup group;

	PromptContentFactory(QueryGroup group, Menu menu)
	{
		this.group = group;
		this.menu = menu;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		Rectangle bounds = group.settingsBar.getBounds();
		Point location = new Point(0, bounds.y + bounds.height);
		// Menu.setLocation takes display coordinates, so the point is converted from the settings
		// bar's own coordinates before placing the menu.
		location = group.settingsBar.toDisplay(location);
		menu.setLocation(location.x, location.y);
		menu.setVisible(true);
	}
}
