/*
 * Tree section whose only content is a fixed description for mapping array elements, by index, to
 * SQL table columns; the text is handed to the base class.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.widgets.Composite;

class ArrayMappingPane extends TreeSectionBuilder
{
	public ArrayMappingPane(Composite parent)
	{
		super(parent, "Map array elements to SQL table columns and configure one mapping per element index.");
	}

	@Override
	protected void createContent()
	{

	}

	@Override
	protected void updateContent()
	{

	}
}
