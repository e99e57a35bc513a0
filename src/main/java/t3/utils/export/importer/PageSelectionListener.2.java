package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Hides the page preview whenever the attached widget is selected.
 */
class PageSelectionListener extends SelectionAdapter {
	PageSelectionListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		page.hidePreview();
	}

	final ImportTabBase page;
}
