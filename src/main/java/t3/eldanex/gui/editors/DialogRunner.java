/*
 * Handles the new-mapping button by delegating to the owner's createMapping, which asks for the
 * options and makes the mapping.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "New mapping": asks for the options of a new mapping of the unit and makes it.
 */
class DialogRunner extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	DialogRunner(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.createMapping();
	}
}
