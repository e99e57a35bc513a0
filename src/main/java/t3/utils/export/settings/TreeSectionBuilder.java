/*
 * Clears the dialog's showDataMaskingOptions flag when the watched button becomes selected; this
 * listener never sets the flag back to true.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * "Hide Data Masking options": turns the data masking panel of export units off.
 */
class TreeSectionBuilder extends SelectionAdapter {
	/**
	 * The dialog whose flag is written; the change is made on that dialog directly.
	 */
	final ExportSettingsDialog dialog;

	TreeSectionBuilder(ExportSettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Radio buttons also report being deselected; only the selected state counts.
		if (((Button) e.widget).getSelection()) {
			dialog.showDataMaskingOptions = false;
		}
	}
}
