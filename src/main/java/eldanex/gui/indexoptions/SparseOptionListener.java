/*
 * Keeps the sparse and partial options exclusive. When sparse is checked while the partial
 * checkbox is set, it unchecks sparse again and shows a warning without touching the model.
 * Otherwise it copies the sparse state into the model and notifies the panel.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.dialogs.MessageDialogs;

class SparseOptionListener extends SelectionAdapter {
	final Composite parent;
	final IndexOptionsPanel flagsPanel;

	SparseOptionListener(IndexOptionsPanel indexFlagsPanel, Composite parent) {
		this.flagsPanel=indexFlagsPanel;
		this.parent=parent;
	}

	@Override public void widgetSelected(SelectionEvent e) {
		if (flagsPanel.sparseButton.getSelection() && flagsPanel.partialSection.getPartialCheckbox().getSelection()) {			
				flagsPanel.sparseButton.setSelection(false);
				MessageDialogs.showWarningMessage(parent.getShell(), "Sparse Index", "You also have the \"partial index\" option selected.\n\nPlease note that you cannot combine sparse and partial indexes.");
		} else {
			flagsPanel.model.setSparse(flagsPanel.sparseButton.getSelection());
			flagsPanel.notifyChanged();		
		}
	}
}
