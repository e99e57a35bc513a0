/*
 * Supplies the text and colours for one column of a table viewer whose elements are rows. The text
 * comes from the row's cell for this column. The foreground marks key and foreign-key columns, and
 * the background marks the column selected in the shared view state. That state is read on every
 * background request, so a change of selected column takes effect at the next request.
 */
package t3.eldanex.gui.editors;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.veltavio.tosql.SqlValue;
import t3.utils.sqlexport.table.Cell;
import t3.utils.sqlexport.table.ColumnSpec;
import t3.utils.sqlexport.table.Row;

/**
 * Label styler for a table column.
 */
class ColumnLabelStyler extends ColumnLabelProvider {
    private final ColumnSpec column;
    private final Color firstForeground;
    private final Color secondForeground;
    private final Color highlightBackground;
    final ColumnViewState viewState;

    public ColumnLabelStyler(ColumnViewState viewState, ColumnSpec column, Color first, Color second, Color highlight) {
        super();
        this.viewState = viewState;
        this.column = column;
        this.firstForeground = first;
        this.secondForeground = second;
        this.highlightBackground = highlight;
    }

    @Override
    public String getText(Object o) {
        if (o instanceof Row row) {
            // The row's cells are looked up by this column's spec, and a null cell is shown as
            // (null).
            return getString((Cell) row.getCells().get(column));
        } else {
            return super.getText(o);
        }
    }

    /**
     * Shows short binary values as hex and longer ones as their size.
     */
    private String getString(Cell cell) {
        // A missing cell and a cell without an SQL value both display as (null).
        String s = "(null)";
        if (cell != null && cell.getSqlValue() != null) {
            SqlValue sqlValue = cell.getSqlValue();
            if (sqlValue.getValue() instanceof byte[]) {
                byte[] bytes = (byte[]) sqlValue.getValue();
                // Example: 64 bytes become 128 lowercase hex characters, while 65 bytes show as
                // "(65 bytes)".
                if (bytes.length <= 64) {
                    String hex = new String(Hex.encodeHex((byte[]) sqlValue.getValue(), true));
                    s = hex;
                } else {
                    s = "(" + bytes.length + " bytes)";
                }
            } else {
                // Non-binary values use the cell's own toString, not the wrapped value's.
                s = cell.toString();
            }
        }
        return s;
    }

    @Override
    public Color getForeground(Object o) {
        // A column that is both a key and a foreign key gets the first colour, because the key
        // test comes first.
        if (column.isKey()) {
            return firstForeground;
        } else if (column.isForeignKey()) {
            return secondForeground;
        } else {
            return super.getForeground(o);
        }
    }

    @Override
    public Color getBackground(Object o) {
        // This is an identity comparison, so the state must hold this same ColumnSpec instance.
        if (viewState.selectedColumn == column) {
            return highlightBackground;
        }
        return super.getBackground(o);
    }
}
