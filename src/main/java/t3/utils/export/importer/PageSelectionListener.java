package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sends every selection of the attached widget to the page's addSourceFiles.
 */
class PageSelectionListener extends SelectionAdapter {

	final JsonImportTab2 page;

	PageSelectionListener(JsonImportTab2 p) {
		page = p;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		page.addSourceFiles();
	}

}
