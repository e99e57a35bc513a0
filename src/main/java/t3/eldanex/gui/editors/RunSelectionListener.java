/*
 * Each selection of the attached widget calls run on the owning run panel.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunSelectionListener extends SelectionAdapter
{
	final RunPanel owner;

	RunSelectionListener(RunPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.run();
	}
}
