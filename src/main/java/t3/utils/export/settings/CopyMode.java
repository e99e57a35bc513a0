/*
 * Selection handler for the radio that writes NEVER_UPDATE into the dialog's targetUpdateMode. The
 * sibling radio handlers write the other two modes, so the radio selected last decides.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.export.TargetUpdateMode;

/**
 * The "Never update target path" radio: export units keep their target path when their source changes.
 */
class CopyMode extends SelectionAdapter
{
	final ExportSettingsDialog dialog;

	CopyMode(ExportSettingsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Radios also report being deselected; only the newly selected one sets the mode.
		if (((Button) e.widget).getSelection())
			dialog.targetUpdateMode = TargetUpdateMode.NEVER_UPDATE;
	}
}
