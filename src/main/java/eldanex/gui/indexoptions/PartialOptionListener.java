/*
 * On each selection, copies the unique button's checked state into the options panel's model as
 * the unique flag, then notifies the panel of the change.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PartialOptionListener extends SelectionAdapter {
	final IndexOptionsPanel flagsPanel;

	PartialOptionListener(IndexOptionsPanel indexFlagsPanel) {
		this.flagsPanel=indexFlagsPanel;
	}

	@Override public void widgetSelected(SelectionEvent e) {
		flagsPanel.model.setUnique(flagsPanel.uniqueButton.getSelection());
		flagsPanel.notifyChanged();
	}
}
