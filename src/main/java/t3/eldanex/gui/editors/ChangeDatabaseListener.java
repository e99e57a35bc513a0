/*
 * Handles a mouse release on the change link: the owner's controller lets the user pick the target
 * database for the owner's session, then the target area is laid out again, unless it was disposed
 * meanwhile.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * The "(change)" link next to the target database: picks another database and lays out the target
 * area again, whose text changed width.
 */
class ChangeDatabaseListener extends MouseAdapter
{
	final MigrationMappingComposite owner;
	final Composite targetArea;

	ChangeDatabaseListener(MigrationMappingComposite owner, Composite targetArea)
	{
		this.owner = owner;
		this.targetArea = targetArea;
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		owner.controller.selectTargetDatabase(owner.getSession());
		// The selection can show modal dialogs while the tab stays open, so the area may be
		// disposed when it returns; laying out a disposed widget throws.
		if (!targetArea.isDisposed())
		{
			targetArea.layout(true, true);
		}
	}
}
