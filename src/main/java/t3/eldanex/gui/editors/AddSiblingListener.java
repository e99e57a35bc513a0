/*
 * Handles a tool item of the mapping editor: it adds a sibling through the owner's mapping
 * actions, then updates the owner's toolbar state after that edit.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds a mapping beside the selected one (a tool item of the migration mapping editor).
 */
class AddSiblingListener extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	AddSiblingListener(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.mappingActions.addSibling();
		owner.updateToolbarState();
	}
}
