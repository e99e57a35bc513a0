/*
 * Mouse listener that adds an unnamed sort field to the container on each double-click.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.SortContainer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the spacer of a sort drop area adds a new sort field with an empty name.
 */
/* package */ class SpacerClickListener extends MouseAdapter
{
	final SortContainer sortContainer;
	final SortDropArea  target;

	SpacerClickListener(SortDropArea target, SortContainer sortContainer)
	{
		this.target = target;
		this.sortContainer = sortContainer;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		// Each double-click adds one more field with an empty name; single clicks keep
		// MouseAdapter's behaviour of doing nothing.
		sortContainer.addField("");
	}
}
