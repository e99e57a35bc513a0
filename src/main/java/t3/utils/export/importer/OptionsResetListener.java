/*
 * On selection, resets the page's options, passing true to resetOptions, and then marks the page
 * dirty.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionsResetListener extends SelectionAdapter {
	OptionsResetListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		page.resetOptions(true);
		page.markDirty();
	}

	final ImportTabBase page;
}
