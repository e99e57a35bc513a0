/*
 * Handles a tool item of the mapping editor: it adds a child through the owner's mapping actions,
 * then updates the owner's toolbar state after that edit.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds a child mapping to the selected mapping (a tool item of the migration mapping editor).
 */
class AddChildListener extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	AddChildListener(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.mappingActions.addChild();
		owner.updateToolbarState();
	}
}
