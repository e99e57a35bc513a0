/*
 * Forwards each selection on its widget to the owner and asks it to select the item this listener
 * was created with.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.gui.SelectableItem;

class ItemSelectListener extends SelectionAdapter {
	ItemSelectListener(ConnectionOwner owner, SelectableItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.selectItem(item);
	}

	final SelectableItem item;

	final ConnectionOwner owner;
}
