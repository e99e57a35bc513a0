package t3.mcp.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SWT listener that refreshes the active tab tracker when a tab is selected.
 *
 */
class TabSelectionListener extends SelectionAdapter
{
	final ActiveTabTracker tracker;

	TabSelectionListener(final ActiveTabTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public void widgetSelected(final SelectionEvent e)
	{
		tracker.refresh();
	}
}
