package t3.mcp.tabs;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * SWT listener that refreshes the active tab tracker on focus gained.
 *
 */
class TabFocusListener extends FocusAdapter
{
	final ActiveTabTracker tracker;

	TabFocusListener(final ActiveTabTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public void focusGained(final FocusEvent e)
	{
		tracker.refresh();
	}
}
