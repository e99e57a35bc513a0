/*
 * One row of cells addressed by column name, with each cell's position fixed by the name list
 * given at construction. Names are resolved by a linear scan, and an unknown name throws
 * IllegalArgumentException. Cells that were never set read as null.
 */
package t3.veltavio.column;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class Row {

    private CellValue[] values;
    private List columnNames;

    public Row(List columnNames) {
        Preconditions.checkNotNull(columnNames);
        // The list is copied so later changes to the caller's list cannot shift positions, and the
        // array is sized to match it.
        this.columnNames = new ArrayList(columnNames);
        this.values = new CellValue[columnNames.size()];
    }

    public void setValue(String columnName, CellValue cellValue) {
        Preconditions.checkNotNull(columnName);
        Preconditions.checkNotNull(cellValue);
        Integer index = indexOfColumn(columnName);
        this.values[index] = cellValue;
    }

    public CellValue getValue(String columnName) {
        Preconditions.checkNotNull(columnName);
        Integer index = indexOfColumn(columnName);
        return values[index];
    }

    /**
     * Comparison uses equals, so it is case-sensitive, and with duplicate names the first match
     * wins.
     */
    private Integer indexOfColumn(String columnName) {
        Integer index = null;
        for (int i = 0; i < this.columnNames.size(); i++) {
            if (columnNames.get(i).equals(columnName)) {
                index = i;
                break;
            }
        }

        if (index == null) {
            throw new IllegalArgumentException("Table contains no column named '" + columnName + "'.");
        }
        return index;
    }

    /**
     * Returns the backing array in column order, with null in any slot that was never set.
     */
    public CellValue[] getValues() {
        return values;
    }

    public String getColumnName(int index) {
        return (String) columnNames.get(index);
    }
}
