/*
 * A mouse handler that, on button release, asks the editor's controller to pick a target database
 * for the editor's current session.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * The "Select a target database" link: lets the user pick the database the tables are created in.
 */
class SelectDatabaseListener extends MouseAdapter
{
	final MigrationMappingComposite owner;

	SelectDatabaseListener(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		owner.controller.selectTargetDatabase(owner.getSession());
	}
}
