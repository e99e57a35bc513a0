/*
 * Mouse listener whose double-click calls addField with an empty string on the sort container of
 * the query builder panel it holds.
 */
package app.utils;

import org.eclipse.swt.events.MouseAdapter;
import t3.eldanex.mongodb.querybuilder.QueryBuilderPanel;
import org.eclipse.swt.events.MouseEvent;

/* package */ class Describable extends MouseAdapter
{
	final QueryBuilderPanel section;

	Describable(QueryBuilderPanel section)
	{
		this.section = section;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		section.sortContainer.addField("");
	}
}
