/*
 * Hides the preview of the import page it was built with when its control is double-clicked.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PageDoubleClickListener extends MouseAdapter {
	PageDoubleClickListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		page.hidePreview();
	}

	final ImportTabBase page;
}
