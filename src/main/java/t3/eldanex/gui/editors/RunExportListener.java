/*
 * A button handler that starts the mapping editor's monitored export, ignoring the event's
 * details.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Starts the monitored export of the migration unit.
 */
class RunExportListener extends SelectionAdapter
{
	final MigrationMappingComposite owner;

	RunExportListener(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.runExport();
	}
}
