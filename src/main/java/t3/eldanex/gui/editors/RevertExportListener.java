/*
 * A button handler that asks the mapping editor to revert its last monitored export; the event's
 * details are ignored.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reverts the last monitored export of the migration unit.
 */
class RevertExportListener extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	RevertExportListener(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.revertExport();
	}
}
