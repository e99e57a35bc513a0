/*
 * Forwards each press of the action button to the page's shared editor context, which then
 * performs its configured action.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter
{
	final EditorContext controller;
	final TableEditorPage dialog;

	ActionSelectionListener(TableEditorPage dialog, EditorContext controller)
	{
		this.dialog = dialog;
		this.controller = controller;
	}

	/**
	 * Called when the action button is pressed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		dialog.context.performAction();
	}
}
