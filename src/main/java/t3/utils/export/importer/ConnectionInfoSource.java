/*
 * Adapts the import page's target connection to an ImportDescriptor. The label, name, missing
 * message and read-only flag are all read from page.targetConnection on each call, so they follow
 * later changes to the page.
 */
package t3.utils.export.importer;

import java.util.List;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.tasks.ImportTask;

/**
 * Describes the target connection of the import page.
 */
class ConnectionInfoSource implements ImportDescriptor {
	ConnectionInfoSource(JsonImportTab2 page) {
		this.page = page;
	}

	@Override
	public String getLabel() {
		if(page.targetConnection == null) {
			return "";
		}

		// The tasks are rebuilt on every call, and only the first one's label is used; no tasks
		// gives an empty label.
		final List<ImportTask> imports = page.buildImportTasks();
		if(imports.isEmpty()) {
			return "";
		}
		return imports.get(0).getLabel();
	}

	@Override
	public String getConnectionName() {
		return page.targetConnection != null ? page.targetConnection.getConfig().getName() : null;
	}

	@Override
	public String getMissingMessage() {
		if(page.targetConnection == null) {
			return "Select target connection";
		}
		return null;
	}

	@Override
	public boolean isReadOnly() {
		if(page.targetConnection != null) {
			// A connection counts as read-only only when the read-only lock feature is active and
			// its config is marked read-only.
			return AppRuntime.hasFeature(Feature.READ_ONLY_LOCK) && page.targetConnection.getConfig().isReadOnly();
		}
		return false;
	}

	final JsonImportTab2 page;
}
