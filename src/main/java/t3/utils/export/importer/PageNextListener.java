/*
 * Moves the import page on to its next page whenever the attached widget reports a selection.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageNextListener extends SelectionAdapter {
	PageNextListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		page.goToNextPage();
	}

	final ImportTabBase page;
}
