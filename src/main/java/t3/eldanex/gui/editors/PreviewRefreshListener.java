/*
 * Each selection in the attached widget refreshes only the snapshot of the column editor's
 * preview, not the whole preview.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards selection events to the column editor's preview.
 */
class PreviewRefreshListener extends SelectionAdapter
{
	final ColumnEditor panel;

	PreviewRefreshListener(ColumnEditor panel)
	{
		this.panel= panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		panel.preview.refreshSnapshot();
	}
}
