/*
 * Keeps one Cell per ColumnSpec, in the order in which the columns were first put.
 */
package t3.utils.sqlexport.table;

import java.util.LinkedHashMap;
import java.util.Map;

import t3.veltavio.tosql.SqlValue;

/**
 * One row of a SQL table made from a document: a cell per column, in column order.
 */
public final class Row {

    /**
     * Putting a column again replaces its cell but keeps its place, as LinkedHashMap keeps the
     * first insertion order; keys match by the column's equals.
     */
    private final Map<ColumnSpec, Cell> cells = new LinkedHashMap<>();

    public Map<ColumnSpec, Cell> getCells() {
        return cells;
    }

    public void put(ColumnSpec column, SqlValue value) {
        cells.put(column, new Cell(value));
    }

    /** The value of the column; null when the row has no cell for it. */
    public SqlValue get(ColumnSpec column) {
        Cell cell = cells.get(column);
        return cell == null ? null : cell.getSqlValue();
    }
}
