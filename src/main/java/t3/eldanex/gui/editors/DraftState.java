/*
 * Listens to selections in the database selection dialog and has the dialog recompute whether OK
 * is enabled after each change.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Enables OK of the database selection dialog as soon as a database is selected.
 */
class DraftState extends SelectionAdapter
{
	final DatabaseSelectionDialog dialog;

	DraftState(DatabaseSelectionDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		dialog.updateOkEnabled();
	}
}
