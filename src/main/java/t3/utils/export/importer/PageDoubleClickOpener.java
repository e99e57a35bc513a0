/*
 * A double-click hides the import page's preview; nothing is opened or shown.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PageDoubleClickOpener extends MouseAdapter {
	PageDoubleClickOpener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		page.hidePreview();
	}

	final ImportTabBase page;
}
