/*
 * Shows the import page's preview on a double-click, the opposite of the listeners above that hide
 * it.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PageShowOnDoubleClickListener extends MouseAdapter {
	PageShowOnDoubleClickListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		page.showPreview();
	}

	final ImportTabBase page;
}
