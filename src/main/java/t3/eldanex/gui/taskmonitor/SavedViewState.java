/*
 * Snapshots the view's seven option selections, the saved-index checkbox, the selected index and
 * the target's database and collection when constructed, and puts them back with restore. Restore
 * sets each option and then calls onOptionChanged for it, reselects the index, and writes database
 * and collection onto the view's own fields, not onto the target.
 */
package t3.eldanex.gui.taskmonitor;

class SavedViewState {
	final TaskMonitorView view;

	SavedViewState(TaskMonitorView view) {
		this.view = view;
		selectionA = view.optionA.getSelection();
		// The field letters do not follow the widget letters: selectionB holds optionC and
		// selectionC holds optionB, and restore pairs them the same way.
		selectionB = view.optionC.getSelection();
		selectionC = view.optionB.getSelection();
		selectionD = view.optionBoxC.getSelection();
		selectionE = view.optionD.getSelection();
		selectionF = view.optionE.getSelection();
		selectionG = view.optionF.getSelection();
		selectionH = view.useSavedIndex.getSelection();
		savedIndex = view.selectedIndex;
		savedDatabase = view.target.getDatabase();
		savedCollection = view.target.getCollection();
	}

	final boolean selectionA;
	final boolean selectionB;
	final boolean selectionC;
	final boolean selectionD;
	final boolean selectionE;
	final boolean selectionF;
	final boolean selectionG;
	final boolean selectionH;
	final int savedIndex;

	public final String savedDatabase;
	public final String savedCollection;

	public void restore() {
		view.optionA.setSelection(selectionA);
		view.onOptionChanged(view.optionA);
		view.optionC.setSelection(selectionB);
		view.onOptionChanged(view.optionC);
		view.optionB.setSelection(selectionC);
		view.onOptionChanged(view.optionB);
		view.optionBoxC.setSelection(selectionD);
		view.onOptionChanged(view.optionBoxC);
		view.optionD.setSelection(selectionE);
		view.onOptionChanged(view.optionD);
		view.optionE.setSelection(selectionF);
		view.onOptionChanged(view.optionE);
		view.optionF.setSelection(selectionG);
		view.onOptionChanged(view.optionF);
		view.useSavedIndex.setSelection(selectionH);
		view.selectIndex(savedIndex);
		// An empty saved database keeps the view's current one; savedDatabase must not be null,
		// since isEmpty is called on it.
		view.database = savedDatabase.isEmpty() ? view.database : savedDatabase;
		view.collection = savedCollection;
	}
}
