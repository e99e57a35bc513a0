/*
 * Bundles the column names, types, formats and flags of one table, and creates a new ConfigRow
 * bound to this shared data and a row index.
 */
package t3.utils.export.importer;

import java.util.List;

import t3.utils.export.ExportFormat;

/** Column data shared by the configuration rows. */
class ColumnData {
	/**
	 * The lists and arrays are stored as given, not copied, so later changes through the caller's
	 * references are seen by every row.
	 */
	ColumnData(List names, List types, ExportFormat[] fmts, Boolean[] flgs) {
		this.names = names;
		this.types = types;
		this.formats = fmts;
		this.flags = flgs;
	}

	ConfigRow rowAt(int row) {
		return new ConfigRow(this, row);
	}

	final List names;
	final List types;
	final ExportFormat[] formats;
	final Boolean[] flags;
}
