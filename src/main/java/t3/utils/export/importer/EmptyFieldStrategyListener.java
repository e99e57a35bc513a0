/*
 * Maps the text of the empty-field combo to the CSV empty-field import strategy, then refreshes
 * the preview and marks the page dirty.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.formatoptions.CsvOptions;

class EmptyFieldStrategyListener extends SelectionAdapter {
	EmptyFieldStrategyListener(ImportTabBase page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		switch(page.emptyFieldCombo.getText()) {
		case "Import as Null" -> page.csvOptions.emptyFieldStrategy = CsvOptions.EmptyFieldImportStrategy.MAKE_NULL;
		case "Import as empty string" -> page.csvOptions.emptyFieldStrategy = CsvOptions.EmptyFieldImportStrategy.MAKE_EMPTY_STRING;
		case "Exclude" -> page.csvOptions.emptyFieldStrategy = CsvOptions.EmptyFieldImportStrategy.EXCLUDE;
		// Any other text keeps the current strategy, but the preview is still refreshed and the
		// page is still marked dirty.
		default -> {
		}
		}
		page.updatePreview();
		page.markDirty();
	}

	final ImportTabBase page;
}
