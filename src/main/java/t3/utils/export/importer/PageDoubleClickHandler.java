/*
 * Hides the JSON import page's preview when the control it is registered on is double-clicked.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PageDoubleClickHandler extends MouseAdapter {
	PageDoubleClickHandler(JsonImportTab2 page) {
		this.page = page;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		page.hidePreview();
	}

	final JsonImportTab2 page;
}
