/*
 * Selection listener that opens the owner's mapping editor through its mapping actions and then
 * updates the toolbar state.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the editor of the selected mapping (a tool item of the migration mapping editor).
 */
class ViewMode extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	ViewMode(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.mappingActions.edit();
		// Runs after edit returns, so the toolbar reflects the state edit left behind.
		owner.updateToolbarState();
	}
}
