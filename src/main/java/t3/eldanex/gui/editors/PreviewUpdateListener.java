/*
 * Each selection in the attached widget triggers a full refresh of the column editor's preview.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PreviewUpdateListener extends SelectionAdapter
{
	final ColumnEditor panel;

	PreviewUpdateListener(ColumnEditor panel)
	{
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		// refresh the column editor's preview
		panel.preview.refresh();
	}
}
