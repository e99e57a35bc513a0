/*
 * When the selection changes and the model is editable, enables the fields panel's remove button
 * only while the panel reports a selected item; in read-only mode the button is left as it is.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveButtonUpdater extends SelectionAdapter {

	final IndexEditorModel model;
	final IndexFieldsOptions panel;

	RemoveButtonUpdater(final IndexFieldsOptions panel, final IndexEditorModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		if (!model.isReadOnly()) {
			panel.removeButton.setEnabled(null != panel.getSelectedItem());
		}
	}
}
