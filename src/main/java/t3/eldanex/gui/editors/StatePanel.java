/*
 * A plain composite with no behavior of its own; it only passes parent and style to Composite.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.widgets.Composite;

/**
 * One state of the target database area (not connected, no database, database chosen); only one
 * is shown at a time.
 */
class StatePanel extends Composite
{
	StatePanel(Composite parent, int style)
	{
		super(parent, style);
	}
}
