package app.utils;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/* package */ class Describable extends MouseAdapter
{
	final FieldsSection section;

	Describable(FieldsSection section)
	{
		this.section = section;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		// Double-clicking adds an empty-named sort field.
		section.sortContainer.addField("");
	}
}
