/*
 * Registers as a selection handler and opens the collection picker it was given whenever the
 * widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** SelectionAdapter that opens the collection picker. */
class ActionSelectionListener extends SelectionAdapter {

	final CollectionPicker action;


	ActionSelectionListener(CollectionPicker action) {
		this.action = action;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		action.open();
	}

}
