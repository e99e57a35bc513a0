/*
 * Tool item listener that empties the collection history through the tab's emptyHistory; it holds
 * no state besides the tab.
 */
package app.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Empty history for this collection" tool item of the collection history tab.
 */
class CopyMode extends SelectionAdapter
{
	final CollectionHistoryTab tab;

	CopyMode(CollectionHistoryTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		tab.emptyHistory();
	}
}
