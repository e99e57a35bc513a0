/*
 * Listens to expand and collapse events from a tree viewer and answers both the same way, by
 * redrawing the tab's overlay composite.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

/**
 * Redraws the connectors between the source and target trees after a node of either tree expands or collapses,
 * since the items they join move. The redraw waits until the tree has laid out its items.
 */
class ViewController implements ITreeViewerListener
{
	final ComparisonTabView tab;

	ViewController(ComparisonTabView tab)
	{
		this.tab = tab;
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event)
	{
		redrawConnectors();
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event)
	{
		redrawConnectors();
	}

	private void redrawConnectors()
	{
		// The redraw is queued through the tab's runAsync for the overlay composite instead of
		// running inside the expansion callback.
		tab.runAsync(tab.overlayComposite, () -> tab.overlayComposite.redraw());
	}
}
