/*
 * Holds the one mutable field a table preview reads to choose its highlighted column.
 */
package t3.eldanex.gui.editors;

import t3.utils.sqlexport.table.ColumnSpec;

/**
 * What a table preview highlights: the column of the selected mapping (null for none).
 */
class ColumnViewState
{
	ColumnSpec selectedColumn;
}
