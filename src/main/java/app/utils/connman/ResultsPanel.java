/*
 * Selection handler for a radio button that, only when its button becomes selected, disables the
 * whole history options area and then re-checks the dialog's OK button.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.swt.SwtUtils;

/**
 * The "Use the global default" radio of the collection history tab: the per-connection record options don't
 * apply then, so they are disabled, and the dialog's OK button is checked again.
 */
class ResultsPanel extends SelectionAdapter
{
	final ConnectionDialog dialog;
	final Button button;

	ResultsPanel(ConnectionDialog dialog, Button button)
	{
		this.dialog = dialog;
		this.button = button;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// SWT also sends a selection event to the radio button being deselected; this return
		// ignores that event.
		if (!button.getSelection())
			return;
		// The area may be missing or already disposed; the OK button check still runs either way.
		if (!SwtUtils.isNullOrDisposed(dialog.historyOptionsArea))
			SwtUtils.setEnabledRecursively(dialog.historyOptionsArea, false);
		dialog.updateOkButton();
	}
}
