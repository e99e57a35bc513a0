package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.PipelineBar;

/**
 * A SelectionListener that listens for selections to the SQL Preview Panel tabs in order to reload the active tab on demand,
 * rather than once for all tabs.
 */
class PreviewTabListener extends SelectionAdapter
{
	final PipelineBar tabFolder;
	final SqlPreviewPanel panel;

	PreviewTabListener(SqlPreviewPanel panel, PipelineBar tabFolder)
	{
		this.panel = panel;
		this.tabFolder = tabFolder;
	}

	/**
	 * Load the active tab, in order to reduce load time by ignoring other tabs until they are exposed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		final int tabIndex = tabFolder.getSelectionIndex();
		// The indices follow the addTab order. The export log (3) has no dirty state and is not
		// handled.
		switch(tabIndex) {
			case 0: panel.refreshTableIfDirty(); break;
			case 1: panel.refreshScriptIfDirty(); break;
			case 2: panel.refreshLogIfDirty(); break;
		}
	}
}
