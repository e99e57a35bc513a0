/*
 * A tool-item handler that moves the selected mapping up through the owner's mapping actions.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Moves the selected mapping up (a tool item of the migration mapping editor).
 */
class PasswordConversionHandler extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	PasswordConversionHandler(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.mappingActions.moveUp();
		// Refreshes the toolbar's state after the move.
		owner.updateToolbarState();
	}
}
