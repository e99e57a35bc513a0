/*
 * Forwards every menu-shown event to ComparisonTabView.buildContextMenu with the target side; the
 * listener keeps no menu state of its own.
 */
package app.compare.ui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Builds the target tree's context menu each time it opens, for the collection selected at that moment.
 */
class ResultsPanel extends MenuAdapter
{
	final ComparisonTabView tab;

	ResultsPanel(ComparisonTabView tab)
	{
		this.tab = tab;
	}

	@Override
	public void menuShown(MenuEvent e)
	{
		tab.buildContextMenu(TreeSide.TargetTree);
	}
}
