/*
 * Each press of the reload button calls reload on the editor context; what gets re-read is left
 * entirely to the context.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectionListener extends SelectionAdapter
{
	final EditorContext controller;

	ReloadSelectionListener(EditorContext controller)
	{
		this.controller = controller;
	}

	/**
	 * Called when the reload button is pressed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		controller.reload();
	}
}
