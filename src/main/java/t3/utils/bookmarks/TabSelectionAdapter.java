/*
 * Forwards SWT selection events to a HistoryTable. A plain selection passes the event together
 * with the table's current selectedEntry to handleSelection, while a default selection such as
 * pressing Enter calls applyDefaultSelection.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection listener that delegates selection events to the owning
 * `HistoryTable` instance.
 */
class TabSelectionAdapter extends SelectionAdapter {
	final HistoryTable tabController;

	TabSelectionAdapter(HistoryTable tabController) {
		this.tabController = tabController;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		tabController.handleSelection(e, tabController.selectedEntry);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		tabController.applyDefaultSelection();
	}
}
