package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FlagSelectionListener extends SelectionAdapter
{
	final OptionsPanel owner;

	FlagSelectionListener(OptionsPanel owner)
	{
		this.owner = owner;
	}

	/**
	 * Called when a flag button is selected; marks the owner as modified.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Only sets the flag. No listener or refresh is triggered.
		owner.modified = true;
	}
}
