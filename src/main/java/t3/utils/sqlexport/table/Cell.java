/*
 * Wraps one SqlValue for a Row; toString shows "(null)" for a missing value or one holding null,
 * and otherwise the value's own text.
 */
package t3.utils.sqlexport.table;

import t3.veltavio.tosql.SqlValue;

/**
 * The value of one column in one row.
 */
public final class Cell {

    private final SqlValue sqlValue;

    public Cell(SqlValue sqlValue) {
        this.sqlValue = sqlValue;
    }

    public SqlValue getSqlValue() {
        return sqlValue;
    }

    @Override
    public String toString() {
        return sqlValue == null || sqlValue.getValue() == null ? "(null)" : sqlValue.toString();
    }
}
