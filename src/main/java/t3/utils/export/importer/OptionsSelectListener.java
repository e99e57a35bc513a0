/*
 * Hides the collection import tab's preview whenever the widget it listens to reports a selection.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionsSelectListener extends SelectionAdapter {
	OptionsSelectListener(CollectionImportTab panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.hidePreview();
	}

	final CollectionImportTab panel;
}
