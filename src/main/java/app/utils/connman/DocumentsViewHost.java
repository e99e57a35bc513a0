/*
 * Copies the deletion check box into the dialog's history options, then runs the OK button
 * validation again.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Record document deletion" check box of the collection history tab: stores the choice in the dialog's
 * history options and checks the OK button again (always-on history must record something).
 */
class DocumentsViewHost extends SelectionAdapter
{
	final ConnectionDialog dialog;

	DocumentsViewHost(ConnectionDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The option is stored first so that the validation below sees the new value.
		dialog.historyOptions.setRecordDeletion(dialog.recordDeleteCheck.getSelection());
		dialog.updateOkButton();
	}
}
