package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sends every selection of the attached widget to the page's addSourceFiles (JSON import) or
 * hidePreview (file import tabs).
 */
class PageSelectionListener extends SelectionAdapter {

	final Runnable action;

	PageSelectionListener(JsonImportTab2 p) {
		action = p::addSourceFiles;
	}

	/**
	 * For the file import tabs: hides the page preview whenever the widget is selected.
	 */
	PageSelectionListener(ImportTabBase page) {
		action = page::hidePreview;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		action.run();
	}

}
