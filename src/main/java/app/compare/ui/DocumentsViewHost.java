/*
 * Context-menu handler that removes, through the tab, the comparison of the tree row captured at
 * creation; a null row is ignored.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.diff.row.TreeDiffRow;

/**
 * The "Remove from comparison list" item of a tree's context menu: drops the comparison of the clicked
 * collection.
 */
class DocumentsViewHost extends SelectionAdapter
{
	final ComparisonTabView tab;
	final TreeDiffRow row;

	DocumentsViewHost(ComparisonTabView tab, TreeDiffRow row)
	{
		this.tab = tab;
		this.row = row;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (row != null)
			tab.removeOne(row);
	}
}
