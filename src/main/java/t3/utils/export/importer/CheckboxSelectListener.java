/*
 * Copies the option checkbox state into the page's CSV options on each click, then rebuilds the
 * preview and marks the page dirty, in that order so the preview uses the new value.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CheckboxSelectListener extends SelectionAdapter {
	CheckboxSelectListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		page.csvOptions.optionChecked = page.optionCheckbox.getSelection();
		page.updatePreview();
		page.markDirty();
	}

	final ImportTabBase page;
}
