/*
 * Gives a manual refresh: each selection calls refresh on the owning panel, and that panel decides
 * what is refreshed.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter
{
	final RefreshablePanel owner;

	RefreshSelectionListener(RefreshablePanel owner)
	{
		this.owner = owner;
	}

	/**
	 * Perform a manual refresh.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.refresh();
	}
}
