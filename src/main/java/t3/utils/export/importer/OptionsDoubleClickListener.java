/*
 * Hides the collection import tab's preview when the control this listener is attached to is
 * double-clicked.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class OptionsDoubleClickListener extends MouseAdapter {
	OptionsDoubleClickListener(CollectionImportTab panel) {
		this.panel = panel;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		panel.hidePreview();
	}

	final CollectionImportTab panel;
}
