/*
 * Opens the JSON import page's masking editor when the widget is selected; nothing is reloaded
 * here.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectListener extends SelectionAdapter {
	ReloadSelectListener(JsonImportTab2 page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		page.openMaskingEditor();
	}

	final JsonImportTab2 page;
}
