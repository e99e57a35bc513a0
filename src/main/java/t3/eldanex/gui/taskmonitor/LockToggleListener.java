/*
 * Locking disables the saved-index checkbox, the filter text and the filter control, snapshots
 * their state in a SavedViewState and clears them. Unlocking enables them again and restores the
 * snapshot. Each option is cleared with setSelection followed by an explicit onOptionChanged,
 * because setting a selection in code does not fire the option listeners. After either change the
 * view's filters are reset.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LockToggleListener extends SelectionAdapter {
	SavedViewState savedState = null;
	final TaskMonitorView view;

	LockToggleListener(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		setLocked(view.lockToggle.getSelection());
		view.resetFilters();
	}

	void setLocked(boolean locked) {
		view.useSavedIndex.setEnabled(!locked);
		view.filterText.setEnabled(!locked);
		view.filterControl.setEnabled(!locked);
		if (locked) {
			savedState = new SavedViewState(view);
			view.useSavedIndex.setSelection(false);
			view.filterText.setText("");
			view.optionA.setSelection(false);
			view.onOptionChanged(view.optionA);
			view.optionB.setSelection(false);
			view.onOptionChanged(view.optionB);
			view.optionD.setSelection(false);
			view.onOptionChanged(view.optionD);
			view.optionC.setSelection(false);
			view.onOptionChanged(view.optionC);
			view.optionBoxC.setSelection(false);
			view.onOptionChanged(view.optionBoxC);
			view.optionE.setSelection(false);
			view.onOptionChanged(view.optionE);
			view.optionF.setSelection(false);
			view.onOptionChanged(view.optionF);
		} else {
			// Unlocking before any lock has happened finds no snapshot, so nothing is restored.
			if (savedState != null) savedState.restore();
		}
	}
}
