/*
 * Adds a sort field with an empty name when the add icon of a sort drop area is clicked with the
 * left button.
 */
package app.utils;

import t3.eldanex.mongodb.querybuilder.SortContainer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Clicking the add icon of a sort drop area adds a new sort field with an empty name.
 */
/* package */ class AddIconClickListener extends MouseAdapter
{
	final SortContainer sortContainer;
	final SortDropArea  target;

	AddIconClickListener(SortDropArea target, SortContainer sortContainer)
	{
		this.target = target;
		this.sortContainer = sortContainer;
	}

	/**
	 * Acting on mouseUp means the field is added when the button is released, not when it is
	 * pressed.
	 */
	@Override
	public void mouseUp(MouseEvent e)
	{
		// Only the left button adds a field.
		if (e.button == 1)
			sortContainer.addField("");
	}
}
