/*
 * Mouse listener that, on a double-click, reaches the sort container through the stored query
 * builder panel and calls addField on it with an empty string.
 */
package app.utils;

import org.eclipse.swt.events.MouseAdapter;
import t3.eldanex.mongodb.querybuilder.QueryBuilderPanel;
import org.eclipse.swt.events.MouseEvent;

/* package */ class SectionDoubleClickListener extends MouseAdapter
{
	final QueryBuilderPanel section;

	SectionDoubleClickListener(QueryBuilderPanel section)
	{
		this.section = section;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		section.sortContainer.addField("");
	}
}
