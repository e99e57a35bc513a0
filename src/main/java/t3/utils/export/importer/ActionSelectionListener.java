/*
 * Forwards each selection event from its widget to the owning page's onSelectionChanged and
 * ignores the event details.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {

	final ColumnMappingPage owner;

	ActionSelectionListener(ColumnMappingPage controller) {
		owner = controller;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.onSelectionChanged();
	}

}
