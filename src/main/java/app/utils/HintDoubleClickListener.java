/*
 * Mouse listener that answers a double-click by calling addField with an empty string on the
 * stored sort container; the drop area passed alongside is only kept.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.SortContainer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/* package */ class HintDoubleClickListener extends MouseAdapter
{
	final SortContainer sortContainer;
	final SortDropArea  target;

	HintDoubleClickListener(SortDropArea target, SortContainer sortContainer)
	{
		this.target = target;
		this.sortContainer = sortContainer;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		sortContainer.addField("");
	}
}
