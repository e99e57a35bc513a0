/*
 * Mouse listener that, when a button is released, asks the owning composite's controller to
 * connect the migration's target database.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * The "Connect a server" link of the mapping editor: connects the migration to its target SQL
 * database.
 */
class ValueHolder extends MouseAdapter
{
	final MigrationMappingComposite owner;

	ValueHolder(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		// Acts on release of any mouse button; neither the button nor the position is checked.
		owner.controller.connectTarget();
	}
}
