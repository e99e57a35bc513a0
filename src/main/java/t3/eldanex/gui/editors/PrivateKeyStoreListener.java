/*
 * A tool-item handler that toggles the selected mappings through the owner's mapping actions.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Includes or excludes the selected mappings (a tool item of the migration mapping editor).
 */
class PrivateKeyStoreListener extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	PrivateKeyStoreListener(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.mappingActions.toggle();
		// Refreshes the toolbar's state after the toggle.
		owner.updateToolbarState();
	}
}
