/*
 * Reads and writes the database name of JsonImportEntry rows in the owner's viewer, and checks
 * each new name against the naming rules before storing it.
 */
package t3.utils.export.importer;

import java.util.List;

import app.utils.NamingRules;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.ColumnResizeListener;

class DatabaseNameEditingSupport extends ColumnResizeListener {
	public DatabaseNameEditingSupport(JsonImportTable owner) {
		super(owner.viewer);
		this.owner = owner;
	}

	protected Object getValue(Object element) {
		return ((JsonImportEntry) element).getDatabase();
	}

	protected void setValue(Object element, Object value) {
		var databaseName = (String) value;
		final List<String> dbNameErrors = NamingRules.validateDatabaseName(databaseName);
		// On any error, all messages are shown joined by newlines and the old name is kept. A
		// valid name is stored, its row is refreshed, and then the owner's edit action runs.
		if(!dbNameErrors.isEmpty()) {
			MessageDialogs.showErrorMessage(owner.getShell(), "Invalid Database Name", String.join("\n", dbNameErrors));
		} else {
			((JsonImportEntry) element).setDatabase(databaseName);
			owner.viewer.update(element, null);
			owner.editAction.run();
		}
	}

	final JsonImportTable owner;
}
